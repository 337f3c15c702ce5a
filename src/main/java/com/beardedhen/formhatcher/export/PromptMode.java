/*
 * Enumerates three prompt modes, each tied to the string used to look it up.
 */
package com.beardedhen.formhatcher.export;

public enum PromptMode
{
    PROMPT("prompt"),
    WHENCOMPLETED("whenCompleted"),
    NEVER("never");

    private String value;

    PromptMode(String value)
    {
        this.value = value;
    }

    /**
     * Exact, case-sensitive match on the stored string; unrecognised or null input yields null.
     */
    public static PromptMode fromValue(String value)
    {
        for (PromptMode mode : values())
        {
            if (mode.value.equals(value))
            {
                return mode;
            }
        }
        return null;
    }
}
