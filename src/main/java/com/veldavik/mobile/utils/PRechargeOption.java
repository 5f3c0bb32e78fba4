/*
 * Pairs a display label with an amount in cents. toString returns the label, so anything that
 * renders the object through toString shows the label while code reads getValueInCents.
 */
package com.veldavik.mobile.utils;

public class PRechargeOption
{
    private final String displayValue;
    private int valueInCents;

    public PRechargeOption(final String displayValue, final int valueInCents)
    {
        this.displayValue = displayValue;
        setValueInCents(valueInCents);
    }

    public String toString()
    {
        return displayValue;
    }

    public int getValueInCents()
    {
        return valueInCents;
    }

    private void setValueInCents(final int valueInCents)
    {
        this.valueInCents = valueInCents;
    }
}
