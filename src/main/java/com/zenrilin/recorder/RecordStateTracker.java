/*
 * Persists two pairs of integers (V1/V2 and V3/V4), a checksum over them from
 * RecordService.getNativeChecksum, and up to three codes (D1 to D3) in the app preferences, and
 * uses them to decide whether an event calls for initialisation. TrackPrefs caches each value in a
 * static field loaded on first access and writes every change through to preferences. handleEvent
 * answers 0 while the stored checksum does not match and only records the incoming pair. Once it
 * matches, handleEvent compares pairs, sets the per-slot flags, saves the pair with a new
 * checksum, and may clear the answer depending on the D codes.
 */
package com.zenrilin.recorder;

public class RecordStateTracker {
    /**
     * Per-slot flags set by handleEvent. They live only in memory, so each process starts with
     * both false.
     */
    private static volatile boolean firstSlotActive = false;
    private static volatile boolean secondSlotActive = false;

    private static class TrackPrefs {
        private static final String KEY_V1 = "pref_item_skeleton_tc_v1";
        private static final String KEY_V2 = "pref_item_skeleton_tc_v2";
        private static final String KEY_V3 = "pref_item_skeleton_tc_v3";
        private static final String KEY_V4 = "pref_item_skeleton_tc_v4";
        private static final String KEY_D1 = "pref_item_skeleton_tc_d1";
        private static final String KEY_D2 = "pref_item_skeleton_tc_d2";
        private static final String KEY_D3 = "pref_item_skeleton_tc_d3";
        private static final String KEY_CHECKSUM = "pref_item_skeleton_tc_cs";
        private static volatile int v1Value = 0;
        private static volatile int v2Value = 0;
        private static volatile int v3Value = 0;
        private static volatile int v4Value = 0;
        private static volatile int d1Value = 0;
        private static volatile int d2Value = 0;
        private static volatile int d3Value = 0;
        private static volatile int checksumValue = 0;
        private static volatile boolean loaded = false;

        public static void load() {
            // The flag is set before the reads, so every later call skips them.
            if (!loaded) {
                loaded = true;
                v1Value = BBApplication.getPreferences().getInt(KEY_V1, 0);
                v2Value = BBApplication.getPreferences().getInt(KEY_V2, 0);
                v3Value = BBApplication.getPreferences().getInt(KEY_V3, 0);
                v4Value = BBApplication.getPreferences().getInt(KEY_V4, 0);
                d1Value = BBApplication.getPreferences().getInt(KEY_D1, 0);
                d2Value = BBApplication.getPreferences().getInt(KEY_D2, 0);
                d3Value = BBApplication.getPreferences().getInt(KEY_D3, 0);
                checksumValue = BBApplication.getPreferences().getInt(KEY_CHECKSUM, 0);
            }
        }

        /**
         * Tests only for the key's presence, so a stored checksum of 0 still counts as saved
         * state.
         */
        public static boolean hasChecksum() {
            return BBApplication.getPreferences().contains(KEY_CHECKSUM);
        }

        public static int getV1() {
            load();
            return v1Value;
        }

        public static int getV2() {
            load();
            return v2Value;
        }

        public static int getV3() {
            load();
            return v3Value;
        }

        public static int getV4() {
            load();
            return v4Value;
        }

        public static int getD1() {
            load();
            return d1Value;
        }

        public static int getD2() {
            load();
            return d2Value;
        }

        public static int getD3() {
            load();
            return d3Value;
        }

        public static int getChecksum() {
            load();
            return checksumValue;
        }

        /**
         * Each setter updates the cache and queues an apply, so readers in this process see the
         * new value before it reaches disk.
         */
        public static void setV1(int value) {
            load();
            v1Value = value;
            BBApplication.getPreferences().edit().putInt(KEY_V1, value).apply();
        }

        public static void setV2(int value) {
            load();
            v2Value = value;
            BBApplication.getPreferences().edit().putInt(KEY_V2, value).apply();
        }

        public static void setV3(int value) {
            load();
            v3Value = value;
            BBApplication.getPreferences().edit().putInt(KEY_V3, value).apply();
        }

        public static void setV4(int value) {
            load();
            v4Value = value;
            BBApplication.getPreferences().edit().putInt(KEY_V4, value).apply();
        }

        public static void setD1(int value) {
            load();
            d1Value = value;
            BBApplication.getPreferences().edit().putInt(KEY_D1, value).apply();
        }

        public static void setD2(int value) {
            load();
            d2Value = value;
            BBApplication.getPreferences().edit().putInt(KEY_D2, value).apply();
        }

        public static void setD3(int value) {
            load();
            d3Value = value;
            BBApplication.getPreferences().edit().putInt(KEY_D3, value).apply();
        }

        public static void setChecksum(int value) {
            load();
            checksumValue = value;
            BBApplication.getPreferences().edit().putInt(KEY_CHECKSUM, value).apply();
        }

        /**
         * Zeroes every value and stores the checksum of four zeros, so the next handleEvent finds
         * a matching checksum and compares incoming pairs against 0.
         */
        public static void reset() {
            v1Value = 0;
            v2Value = 0;
            v3Value = 0;
            v4Value = 0;
            d1Value = 0;
            d2Value = 0;
            d3Value = 0;
            checksumValue = RecordService.getNativeChecksum(v1Value, v2Value, v3Value, v4Value);
            BBApplication.getPreferences().edit().putInt(KEY_V1, v1Value).apply();
            BBApplication.getPreferences().edit().putInt(KEY_V2, v2Value).apply();
            BBApplication.getPreferences().edit().putInt(KEY_V3, v3Value).apply();
            BBApplication.getPreferences().edit().putInt(KEY_V4, v4Value).apply();
            BBApplication.getPreferences().edit().putInt(KEY_D1, d1Value).apply();
            BBApplication.getPreferences().edit().putInt(KEY_D2, d2Value).apply();
            BBApplication.getPreferences().edit().putInt(KEY_D3, d3Value).apply();
            BBApplication.getPreferences().edit().putInt(KEY_CHECKSUM, checksumValue).apply();
        }
    }

    public static boolean hasSavedState() {
        return TrackPrefs.hasChecksum();
    }

    private static int readSlot3(Object obj) {
        return RecordService.getNativeInt(obj, 3);
    }

    private static int readSlot1(Object obj) {
        return RecordService.getNativeInt(obj, 1);
    }

    private static int readSlot2(Object obj) {
        return RecordService.getNativeInt(obj, 2);
    }

    /**
     * Stores the slot-3 code of obj among D1 to D3, ignoring codes of 0 or less and codes equal to
     * D1 or D2. D1 and D2 fill first, and D3 then holds the latest different code. Example: codes
     * 5, 5, 8, 9, 4 in turn give D1=5, D2=8, D3=4.
     */
    public static void updateSlots(Object obj) {
        int slot3 = readSlot3(obj);
        if (slot3 > 0) {
            if (TrackPrefs.getD1() == 0) {
                TrackPrefs.setD1(slot3);
            } else if (TrackPrefs.getD1() != slot3) {
                if (TrackPrefs.getD2() == 0) {
                    TrackPrefs.setD2(slot3);
                } else if (TrackPrefs.getD2() != slot3 && TrackPrefs.getD3() != slot3) {
                    TrackPrefs.setD3(slot3);
                }
            }
        }
    }

    public static void reset() {
        TrackPrefs.reset();
    }

    public static int handleEvent(int slot1, int slot2, int slot3, int slotIndex) {
        // The checksum is recomputed from the stored pairs and compared with the saved one. A
        // mismatch means the pairs were not saved together with their checksum.
        int checksum = RecordService.getNativeChecksum(TrackPrefs.getV1(), TrackPrefs.getV2(), TrackPrefs.getV3(), TrackPrefs.getV4());
        int stored = TrackPrefs.getChecksum();
        if (checksum != stored) {
            // In this mode slot 1 stores its pair without a checksum, and slot 2 stores its pair
            // and then seals all four with a checksum. A slot 1 event followed by a slot 2 event
            // therefore moves later calls to the comparing path. Other indexes change nothing.
            if (slotIndex == 1) {
                firstSlotActive = true;
                TrackPrefs.setV1(slot1);
                TrackPrefs.setV2(slot2);
            } else if (slotIndex == 2) {
                secondSlotActive = true;
                TrackPrefs.setV3(slot1);
                TrackPrefs.setV4(slot2);
                TrackPrefs.setChecksum(RecordService.getNativeChecksum(TrackPrefs.getV1(), TrackPrefs.getV2(), TrackPrefs.getV3(), TrackPrefs.getV4()));
            }
            return 0;
        }
        int needInit = 0;
        if (slotIndex == 1) {
            firstSlotActive = false;
            // A pair that differs from the stored one asks for initialisation and leaves the slot
            // inactive. A matching pair marks the slot active. The pair and checksum are saved
            // either way, so repeating the same pair then matches.
            if (TrackPrefs.getV1() != slot1 || TrackPrefs.getV2() != slot2) {
                needInit = 1;
            } else {
                firstSlotActive = true;
            }
            TrackPrefs.setV1(slot1);
            TrackPrefs.setV2(slot2);
            TrackPrefs.setChecksum(RecordService.getNativeChecksum(TrackPrefs.getV1(), TrackPrefs.getV2(), TrackPrefs.getV3(), TrackPrefs.getV4()));
        } else if (slotIndex == 2) {
            secondSlotActive = false;
            if (TrackPrefs.getV3() != slot1 || TrackPrefs.getV4() != slot2) {
                needInit = 1;
            } else {
                secondSlotActive = true;
            }
            TrackPrefs.setV3(slot1);
            TrackPrefs.setV4(slot2);
            TrackPrefs.setChecksum(RecordService.getNativeChecksum(TrackPrefs.getV1(), TrackPrefs.getV2(), TrackPrefs.getV3(), TrackPrefs.getV4()));
        } else {
            // Other indexes store nothing. They ask for initialisation unless both slots were
            // marked active in this process.
            needInit = (!firstSlotActive || !secondSlotActive) ? 1 : 0;
        }

        // When stored codes exist and none of them matches the given one, nothing needs to be done
        if (needInit == 1 && slot3 != 0 && (TrackPrefs.getD1() != 0 || TrackPrefs.getD2() != 0 || TrackPrefs.getD3() != 0)) {
            // Reached only when initialisation was requested, slot3 is nonzero and at least one
            // code is stored. Example: with D1=5, D2=8, D3=0, slot3 8 returns 1 and slot3 6
            // returns 0.
            if (TrackPrefs.getD1() != slot3 && TrackPrefs.getD2() != slot3 && TrackPrefs.getD3() != slot3) {
                needInit = 0;
            } else {
                needInit = 1;
            }
        }
        return needInit;
    }
}
