package it.ixnenex.kyms.util;

import android.util.Property;

public abstract class IntProperty<T> extends Property<T, Integer> {

    public IntProperty(String name) {
        super(Integer.class, name);
    }

    /**
     * Sets the current value of the property on the specified object.
     */
    public abstract void setIntValue(T object, int value);

    @Override
    public void set(T object, Integer value) {
        setValue(object, value);
    }

    /**
     * Unboxes the value and forwards it to {@link #setIntValue}.
     */
    public final void setValue(T object, Integer value) {
        // Unboxing here throws NullPointerException for a null value.
        setIntValue(object, value);
    }
}
