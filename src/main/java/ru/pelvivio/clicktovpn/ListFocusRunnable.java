package ru.pelvivio.clicktovpn;

import android.view.View;
import android.widget.ListView;

import ru.pelvivio.clicktovpn.log.Logger;

/**
 * Moves focus and selection to one row of the server list.
 */
class ListFocusRunnable implements Runnable {
    final ChooseServerActivity activity;
    final ListView listView;
    final int position;
    ListFocusRunnable(ChooseServerActivity activity, ListView listView, int position) {
        this.activity = activity;
        this.listView = listView;
        this.position = position;
    }

    @Override
    public void run() {
        boolean focus1 = listView.requestFocusFromTouch();
        boolean focus2 = listView.requestFocus();
        Logger.debug(ChooseServerActivity.logTag, "Focus requested: " + focus1 +"; " + focus2);
        // getChildAt counts laid-out children, not adapter positions, so a row that is not on
        // screen has no view to focus; setSelection below still scrolls to it.
        View v = listView.getChildAt(position - listView.getFirstVisiblePosition());
        if (v != null) {
            focus1 = v.requestFocusFromTouch();
            focus2 = v.requestFocus();
            Logger.debug(ChooseServerActivity.logTag, "Focus requested: " + focus1 +"; " + focus2);
        }
        View vv = listView.findFocus();
        if(vv!=null) vv.requestFocusFromTouch();
        // Selection is set last, after the focus requests on the list and on the row.
        listView.setSelection(position);
    }
}
