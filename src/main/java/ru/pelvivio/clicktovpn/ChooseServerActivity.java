package ru.pelvivio.clicktovpn;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import ru.pelvivio.clicktovpn.model.CountryListViewAdapter;
import ru.pelvivio.clicktovpn.model.ServerInfo;

public class ChooseServerActivity extends ListActivity {

    /**
     * Resolved when the class first loads, so App.onCreate must already have run.
     */
    static final String logTag = App.getAppContext().getString(R.string.choose_server_log_tag);

    /**
     * Returns ListView.INVALID_POSITION when the server is not in the list. Every list item must
     * be non-null, because equals is called on the item.
     */
    private int findServerPosition(ServerInfo select) {
        ListView list = getListView();
        ListAdapter adapter = list.getAdapter();
        int count = list.getCount();
        int pos = ListView.INVALID_POSITION;
        for (int i = 0; i < count; i++) {
            ServerInfo server = (ServerInfo) adapter.getItem(i);
            if (server.equals(select)) {
                pos = i;
                break;
            }
        }
        return pos;
    }

    /**
     * Returns null, not an empty array, for null or empty input. Every element must be a
     * ServerInfo or the cast throws.
     */
    private ServerInfo[] toServerInfoArray(Object[] servers) {
        ServerInfo[] out = null;
        if (servers != null && servers.length > 0) {
            out = new ServerInfo[servers.length];
            for (int i = 0; i < servers.length; i++) {
                out[i] = (ServerInfo) servers[i];
            }
        }
        return out;
    }

    private void scrollToSelectedServer() {
        ListView list = getListView();
        ServerInfo selected = AppPreferences.getSelectedServer();
        int pos = findServerPosition(selected);
        // Focus is applied 100 ms later on the list's queue. pos may be INVALID_POSITION when the
        // saved server is absent.
        list.postDelayed(new ListFocusRunnable(this, list, pos), 100);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(getString(R.string.select_country_label));

        float scale = getResources().getDisplayMetrics().density;
        // Converts dp to px with rounding. 10 dp at density 2.0 gives (int)(20 + 0.5) = 20 px, and
        // at 1.5 gives 15 px.
        int offsetMargin = (int) (10 * scale + 0.5f);
        getListView().setPadding(0, offsetMargin, 0, 0);

        ListView list = getListView();
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setSelector(android.R.color.holo_blue_light);

        Intent intent = getIntent();
        Object[] serverInfo = (Object[]) intent.getSerializableExtra("SERVER_INFO");
        CountryListViewAdapter adapter = new CountryListViewAdapter(this, R.layout.country_row);
        adapter.addAll(toServerInfoArray(serverInfo));

        setListAdapter(adapter);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {

        ServerInfo server = (ServerInfo) l.getAdapter().getItem(position);
        ServerInfo prevSelected = AppPreferences.getSelectedServer();
        boolean isChanged = false;
        // prevSelected is null while no server is stored. The preference is written only when the
        // choice differs.
        if (!server.equals(prevSelected)) {
            isChanged = true;
            AppPreferences.setSelectedServer(server);
        }

        Intent data = new Intent();
        // Always returns RESULT_OK. The caller acts only when this extra is true.
        data.putExtra("IS_CHANGED_SERVER_RESULT", isChanged);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        scrollToSelectedServer();
    }
}
