// Stand-in for Pikkel (com.github.yamamotoj:pikkel, not served): properties declared `by state(x)` kept in a Bundle.
package com.github.yamamotoj.pikkel;

import android.os.Bundle;

import kotlin.properties.ReadWriteProperty;

public interface Pikkel {

    <T> ReadWriteProperty<Pikkel, T> state(T initial);

    void saveInstanceState(Bundle outState);

    void restoreInstanceState(Bundle savedInstanceState);

    Bundle getPikkelBundle();
}
