// Stand-in for KmRecyclerViewStickyHeader's KmStickyListener (jitpack only, not served): what the sticky header decoration asks of the adapter.
package com.kodmap.library.kmrecyclerviewstickyheader;

import android.view.View;

public interface KmStickyListener {

    int getHeaderPositionForItem(Integer itemPosition);

    int getHeaderLayout(Integer headerPosition);

    void bindHeaderData(View header, Integer headerPosition);

    boolean isHeader(Integer itemPosition);
}
