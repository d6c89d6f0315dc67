package com.priderex.caesar.sdk;

/**
 * The tags a caller may put on its base context; an empty tag becomes OTHERS.
 */
public enum EnumTag {
    /**
     * The one constant here; a tag string with no matching constant has none in this enum.
     */
    OTHERS
}
