// Stand-in for Pikkel's PikkelDelegate (not served): each state property lives in a Bundle under its name.
package com.github.yamamotoj.pikkel;

import android.os.Bundle;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kotlin.properties.ReadWriteProperty;
import kotlin.reflect.KProperty;

public class PikkelDelegate implements Pikkel {

    private static final String KEY = "com.github.yamamotoj.pikkel.PikkelDelegate";

    private Bundle bundle = new Bundle();

    @Override
    public <T> ReadWriteProperty<Pikkel, T> state(final T initial) {
        return new ReadWriteProperty<Pikkel, T>() {
            @Override
            @SuppressWarnings({"unchecked", "deprecation"})
            public T getValue(Pikkel thisRef, KProperty<?> property) {
                // Until the property is set or restored it reads as its initial value.
                return bundle.containsKey(property.getName()) ? (T) bundle.get(property.getName()) : initial;
            }

            @Override
            public void setValue(Pikkel thisRef, KProperty<?> property, T value) {
                put(property.getName(), value);
            }
        };
    }

    @SuppressWarnings("unchecked")
    private void put(String key, Object value) {
        if (value instanceof Parcelable) {
            bundle.putParcelable(key, (Parcelable) value);
            return;
        }
        if (value instanceof List) {
            boolean parcelables = true;
            for (Object item : (List<?>) value) {
                parcelables &= item instanceof Parcelable;
            }
            if (parcelables) {
                bundle.putParcelableArrayList(key, new ArrayList<>((List<Parcelable>) value));
                return;
            }
        }
        // null, String, boxed primitives, enums, BigDecimal and other Serializable values.
        bundle.putSerializable(key, (Serializable) value);
    }

    @Override
    public void saveInstanceState(Bundle outState) {
        outState.putBundle(KEY, bundle);
    }

    @Override
    public void restoreInstanceState(Bundle savedInstanceState) {
        Bundle saved = savedInstanceState == null ? null : savedInstanceState.getBundle(KEY);
        if (saved != null) {
            saved.setClassLoader(PikkelDelegate.class.getClassLoader());
            bundle = saved;
        }
    }

    @Override
    public Bundle getPikkelBundle() {
        return bundle;
    }
}
