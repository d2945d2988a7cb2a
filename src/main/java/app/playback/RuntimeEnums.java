/*
 * Static helpers that turn string names into small integer codes and codes back into names, for
 * several groups of runtime constants. They also include a few bit masks, an indexed log call and
 * a matrix conversion. The parse methods compare names exactly and case-sensitively and give
 * 1-based codes in the order they test them. The get...Name methods go the other way.
 * toTransposedGlMatrix expands the 3x3 matrix of an android.graphics.Matrix into the 16-float
 * column-major layout used by android.opengl.Matrix.
 */
package app.playback;

import android.graphics.Matrix;

import castplayer.DebugUtils;
import effect.MatrixSource;

public abstract class RuntimeEnums {
    public static float[] toTransposedGlMatrix(MatrixSource source, long timestamp) {
        Matrix matrix = source.getMatrix();
        float[] values = new float[9];
        // getValues fills the array row by row: values[0..2] are the top row and values[6..8] the
        // bottom (perspective) row.
        matrix.getValues(values);
        float[] glMatrix = new float[16];
        // Index 10 is row 2, column 2 of the row-major 4x4, the z scale. Setting it to 1 leaves z
        // unchanged, while the rest of row and column 2 stays zero.
        glMatrix[10] = 1.0F;

        // The third row and column of the 3x3 matrix go to index 3 of the 4x4 matrix
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                // Worked example: values[2] (row 0, column 2, the x translation) lands at
                // glMatrix[0*4+3] = 3, and values[8] at glMatrix[3*4+3] = 15, so the 2D bottom row
                // becomes the 4x4 bottom row.
                glMatrix[(row == 2 ? 3 : row) * 4 + (column == 2 ? 3 : column)] = values[row * 3 + column];
            }
        }

        float[] transposed = new float[16];
        // The grid was built row-major but OpenGL reads column-major, so transposing moves the x
        // translation from index 3 to index 12, where OpenGL matrices keep it.
        android.opengl.Matrix.transposeM(transposed, 0, glMatrix, 0);
        return transposed;
    }

    /**
     * True only for codes 1 and 2; 0 and every other value give false.
     */
    public static final boolean isActiveOrSuspended(int value) {
        return value == 1 || value == 2;
    }

    public static final boolean isStartupState(int value) {
        return value == 1;
    }

    /**
     * True only for codes 7 and 8.
     */
    public static final boolean isTerminalState(int value) {
        return value == 7 || value == 8;
    }

    /**
     * Maps the four names to 1..4 in the order tested, e.g. "SUSPENDED" gives 3. The match is
     * exact, so "active" throws IllegalArgumentException, and null throws NullPointerException
     * before any comparison.
     */
    public static int parseLifecycle(String name) {
        if (name != null) {
            if (name.equals("UNAVAILABLE")) {
                return 1;
            } else if (name.equals("ACTIVE")) {
                return 2;
            } else if (name.equals("SUSPENDED")) {
                return 3;
            } else if (name.equals("ENDED")) {
                return 4;
            } else {
                throw new IllegalArgumentException("No enum constant com.pelvilia.receiver.screenruntime.RuntimeBusinessSessionSnapshot.Lifecycle." + name);
            }
        } else {
            throw new NullPointerException("Name is null");
        }
    }

    /**
     * ORs the three inputs and always sets bit 7 (value 128), so the result has that bit even when
     * every input is 0; e.g. 1, 2, 4 give 135.
     */
    public static int combineFlags(int first, int second, int third) {
        return first | second | third | 0b10000000;
    }

    /**
     * Keeps only bits 7 and 8 (mask 384) and clears the rest; e.g. 135 gives 128 and 511 gives
     * 384.
     */
    public static int maskPriorityFlags(int flags) {
        return flags & 0b110000000;
    }

    /**
     * Keeps only bit 6, so the result is 0 or 64; e.g. 200 = 128 + 64 + 8 gives 64.
     */
    public static int extractFlagBit(int flags) {
        return flags & 0b1000000;
    }

    /**
     * Same failure rules as parseLifecycle. Its codes 1..4 are the ones getRoleName turns back
     * into the same names, so parsing and naming round-trip.
     */
    public static int parseAccessRole(String name) {
        if (name != null) {
            if (name.equals("OWNER")) {
                return 1;
            } else if (name.equals("OPERATOR")) {
                return 2;
            } else if (name.equals("MEMBER")) {
                return 3;
            } else if (name.equals("OBSERVER")) {
                return 4;
            } else {
                throw new IllegalArgumentException("No enum constant com.pelvilia.receiver.screenruntime.RuntimeCoreContract.AccessRole." + name);
            }
        } else {
            throw new NullPointerException("Name is null");
        }
    }

    /**
     * Ten names map to 1..10 in the order tested, e.g. "TEXT" gives 6 and "UPLOAD_IMAGE" gives 10.
     */
    public static int parseInputKind(String name) {
        if (name != null) {
            if (name.equals("BUTTON")) {
                return 1;
            } else if (name.equals("SINGLE_CHOICE")) {
                return 2;
            } else if (name.equals("MULTIPLE_CHOICE")) {
                return 3;
            } else if (name.equals("VOTE")) {
                return 4;
            } else if (name.equals("RANKING")) {
                return 5;
            } else if (name.equals("TEXT")) {
                return 6;
            } else if (name.equals("DRAWING")) {
                return 7;
            } else if (name.equals("REACTION")) {
                return 8;
            } else if (name.equals("READY")) {
                return 9;
            } else if (name.equals("UPLOAD_IMAGE")) {
                return 10;
            } else {
                throw new IllegalArgumentException("No enum constant com.pelvilia.receiver.screenruntime.RuntimeInteractionContract.InputKind." + name);
            }
        } else {
            throw new NullPointerException("Name is null");
        }
    }

    /**
     * Accepts the same names and gives the same codes as parseEngineApplyOutcome. The two differ
     * only in the type named in the exception message, so their codes can be compared directly.
     */
    public static int parseApplyOutcome(String name) {
        if (name != null) {
            if (name.equals("APPLIED")) {
                return 1;
            } else if (name.equals("DUPLICATE")) {
                return 2;
            } else if (name.equals("STALE")) {
                return 3;
            } else if (name.equals("REVISION_GAP")) {
                return 4;
            } else {
                throw new IllegalArgumentException("No enum constant com.pelvilia.receiver.screenruntime.RuntimeSurfaceContract.ApplyOutcome." + name);
            }
        } else {
            throw new NullPointerException("Name is null");
        }
    }

    /**
     * Five names map to 1..5, e.g. "PLAYER" gives 3, with the same null and unknown-name failures
     * as the other parse methods.
     */
    public static int parseAudience(String name) {
        if (name != null) {
            if (name.equals("PUBLIC")) {
                return 1;
            } else if (name.equals("HOST")) {
                return 2;
            } else if (name.equals("PLAYER")) {
                return 3;
            } else if (name.equals("AUDIENCE")) {
                return 4;
            } else if (name.equals("MANAGEMENT")) {
                return 5;
            } else {
                throw new IllegalArgumentException("No enum constant com.pelvilia.receiver.screenruntime.RuntimeSurfaceContract.Audience." + name);
            }
        } else {
            throw new NullPointerException("Name is null");
        }
    }

    public static int parseEngineApplyOutcome(String name) {
        if (name != null) {
            if (name.equals("APPLIED")) {
                return 1;
            } else if (name.equals("DUPLICATE")) {
                return 2;
            } else if (name.equals("STALE")) {
                return 3;
            } else if (name.equals("REVISION_GAP")) {
                return 4;
            } else {
                throw new IllegalArgumentException("No enum constant com.pelvilia.receiver.screenruntime.display.RuntimeSurfaceEngine.ApplyOutcome." + name);
            }
        } else {
            throw new NullPointerException("Name is null");
        }
    }

    /**
     * Only two names are accepted: "LAN_DIRECT" gives 1 and "PUBLIC_GATEWAY" gives 2.
     */
    public static int parseIngressKind(String name) {
        if (name != null) {
            if (name.equals("LAN_DIRECT")) {
                return 1;
            } else if (name.equals("PUBLIC_GATEWAY")) {
                return 2;
            } else {
                throw new IllegalArgumentException("No enum constant com.pelvilia.receiver.screenruntime.lan.RuntimeLanGateway.IngressKind." + name);
            }
        } else {
            throw new NullPointerException("Name is null");
        }
    }

    /**
     * Appends index after prefix, e.g. prefix "retry " and index 3 log "retry 3" under tag. The
     * arguments come in the order index, prefix, tag.
     */
    public static void logIndexedMessage(int index, String prefix, String tag) {
        DebugUtils.log(tag, (new StringBuilder(prefix)).append(index).toString());
    }

    /**
     * Returns normally only for null; any non-null argument, whatever its type, throws
     * ClassCastException.
     */
    public static void requireNull(Object value) {
        if (value != null) {
            throw new ClassCastException();
        }
    }

    /**
     * The code is first checked and copied into index, then switched on. A value outside 1..6
     * reaches throw null, which throws NullPointerException instead of returning a name.
     */
    public static String getStageName(int value) {
        byte index;
        if (value == 1) {
            index = 1;
        } else if (value == 2) {
            index = 2;
        } else if (value == 3) {
            index = 3;
        } else if (value == 4) {
            index = 4;
        } else if (value == 5) {
            index = 5;
        } else {
            if (value != 6) {
                throw null;
            }

            index = 6;
        }

        return switch (index) {
            case 1 -> "STARTUP_PRIMING";
            case 2 -> "STABLE";
            case 3 -> "LAG_SUSPECT";
            case 4 -> "LEAD_HOLD";
            case 5 -> "AUDIO_CATCHUP";
            default -> "COOLDOWN";
        };
    }

    /**
     * Inverse of parseAccessRole for 1..4; any other code throws NullPointerException through
     * throw null.
     */
    public static String getRoleName(int value) {
        byte index;
        if (value == 1) {
            index = 1;
        } else if (value == 2) {
            index = 2;
        } else if (value == 3) {
            index = 3;
        } else {
            if (value != 4) {
                throw null;
            }

            index = 4;
        }

        return switch (index) {
            case 1 -> "OWNER";
            case 2 -> "OPERATOR";
            case 3 -> "MEMBER";
            default -> "OBSERVER";
        };
    }

    /**
     * An unknown code, e.g. 11, returns the four-letter string "null" rather than a null
     * reference, unlike getStageName and getRoleName. 10 gives "RELEASED".
     */
    public static String getPlayerStateName(int value) {
        byte index;
        if (value == 1) {
            index = 1;
        } else if (value == 2) {
            index = 2;
        } else if (value == 3) {
            index = 3;
        } else if (value == 4) {
            index = 4;
        } else if (value == 5) {
            index = 5;
        } else if (value == 6) {
            index = 6;
        } else if (value == 7) {
            index = 7;
        } else if (value == 8) {
            index = 8;
        } else if (value == 9) {
            index = 9;
        } else {
            if (value != 10) {
                return "null";
            }

            index = 10;
        }

        return switch (index) {
            case 1 -> "IDLE";
            case 2 -> "PREPARING";
            case 3 -> "PREPARED";
            case 4 -> "BUFFERING";
            case 5 -> "PLAYING";
            case 6 -> "PAUSED";
            case 7 -> "STOPPED";
            case 8 -> "COMPLETED";
            case 9 -> "ERROR";
            default -> "RELEASED";
        };
    }

    /**
     * Codes 1..8 give session state names; anything else, 0 included, gives the string "null".
     */
    public static String getSessionStateName(int value) {
        byte index;
        if (value == 1) {
            index = 1;
        } else if (value == 2) {
            index = 2;
        } else if (value == 3) {
            index = 3;
        } else if (value == 4) {
            index = 4;
        } else if (value == 5) {
            index = 5;
        } else if (value == 6) {
            index = 6;
        } else if (value == 7) {
            index = 7;
        } else {
            if (value != 8) {
                return "null";
            }

            index = 8;
        }

        return switch (index) {
            case 1 -> "STARTING";
            case 2 -> "READY";
            case 3 -> "PLAYING";
            case 4 -> "WAITING_USER_ACTION";
            case 5 -> "RECOVERING";
            case 6 -> "ERROR";
            case 7 -> "STOPPED";
            default -> "RELEASED";
        };
    }

    /**
     * Maps 1..5 to recovery action names, with the string "null" for any other code.
     */
    public static String getRecoveryActionName(int value) {
        byte index;
        if (value == 1) {
            index = 1;
        } else if (value == 2) {
            index = 2;
        } else if (value == 3) {
            index = 3;
        } else if (value == 4) {
            index = 4;
        } else {
            if (value != 5) {
                return "null";
            }

            index = 5;
        }

        return switch (index) {
            case 1 -> "NONE";
            case 2 -> "REPAIR_DIRTY_STATE";
            case 3 -> "REFRESH_PUBLISHER";
            case 4 -> "RESTART_SERVICE";
            default -> "COOLDOWN";
        };
    }

    /**
     * Only two codes are named: 1 gives "STAY" and 2 gives "EXIT_AFTER_DELAY". The final test can
     * check just index != 1 because index can only be 1 or 2 there.
     */
    public static String getExitModeName(int value) {
        byte index;
        if (value == 1) {
            index = 1;
        } else {
            if (value != 2) {
                return "null";
            }

            index = 2;
        }

        return index != 1 ? "EXIT_AFTER_DELAY" : "STAY";
    }

    /**
     * Maps 1..5 to release policy names; other codes give the string "null".
     */
    public static String getReleasePolicyName(int value) {
        byte index;
        if (value == 1) {
            index = 1;
        } else if (value == 2) {
            index = 2;
        } else if (value == 3) {
            index = 3;
        } else if (value == 4) {
            index = 4;
        } else {
            if (value != 5) {
                return "null";
            }

            index = 5;
        }

        return switch (index) {
            case 1 -> "KEEP_IMAGE_BITMAP_GRACE";
            case 2 -> "KEEP_SHELL_RELEASE_MEDIA_GRACE";
            case 3 -> "FAST_CLEAR_LIVE";
            case 4 -> "PREEMPT_KEEP_SHELL";
            default -> "RELEASE_ALL";
        };
    }

    /**
     * Seventeen codes map to pipeline state names in order, e.g. 8 gives "FIRST_FRAME_RENDERED".
     * The default arm is reached only for 17, because every other value either returns earlier or
     * has its own case.
     */
    public static String getPipelineStateName(int value) {
        byte index;
        if (value == 1) {
            index = 1;
        } else if (value == 2) {
            index = 2;
        } else if (value == 3) {
            index = 3;
        } else if (value == 4) {
            index = 4;
        } else if (value == 5) {
            index = 5;
        } else if (value == 6) {
            index = 6;
        } else if (value == 7) {
            index = 7;
        } else if (value == 8) {
            index = 8;
        } else if (value == 9) {
            index = 9;
        } else if (value == 10) {
            index = 10;
        } else if (value == 11) {
            index = 11;
        } else if (value == 12) {
            index = 12;
        } else if (value == 13) {
            index = 13;
        } else if (value == 14) {
            index = 14;
        } else if (value == 15) {
            index = 15;
        } else if (value == 16) {
            index = 16;
        } else {
            if (value != 17) {
                return "null";
            }

            index = 17;
        }

        return switch (index) {
            case 1 -> "IDLE";
            case 2 -> "PROTOCOL_RECEIVED";
            case 3 -> "UI_REQUESTING";
            case 4 -> "UI_VISIBLE";
            case 5 -> "MEDIA_PREPARING";
            case 6 -> "WAITING_PLAY";
            case 7 -> "BUFFERING_BEFORE_FIRST_FRAME";
            case 8 -> "FIRST_FRAME_RENDERED";
            case 9 -> "PLAYING";
            case 10 -> "PAUSED";
            case 11 -> "BUFFERING_AFTER_FIRST_FRAME";
            case 12 -> "SEEKING";
            case 13 -> "SESSION_STOP_GRACE";
            case 14 -> "STOPPED";
            case 15 -> "COMPLETED";
            case 16 -> "ERROR_RECOVERING";
            default -> "ERROR_BLOCKING";
        };
    }

    /**
     * Maps 1..4 to surface mode names, e.g. 3 gives "PLAYER_CONTENT"; other codes give the string
     * "null".
     */
    public static String getSurfaceModeName(int value) {
        byte index;
        if (value == 1) {
            index = 1;
        } else if (value == 2) {
            index = 2;
        } else if (value == 3) {
            index = 3;
        } else {
            if (value != 4) {
                return "null";
            }

            index = 4;
        }

        return switch (index) {
            case 1 -> "HOME";
            case 2 -> "PLAYER_LOADING";
            case 3 -> "PLAYER_CONTENT";
            default -> "PLAYER_ERROR";
        };
    }
}
