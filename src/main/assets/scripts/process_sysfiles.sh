#!/system/bin/sh
# Writes the audio-related system files and properties into the file named by $1 (hardware_al.dat).
out="$1"
{
  for d in /system/etc /vendor/etc /odm/etc /system/lib/hw /vendor/lib/hw /system/lib64/hw /vendor/lib64/hw; do
    echo "== $d"
    ls -l "$d" 2>/dev/null | grep -i -e audio -e mixer -e snd -e acdb
  done
  echo "== properties"
  getprop 2>/dev/null | grep -i audio
} > "$out" 2>&1
