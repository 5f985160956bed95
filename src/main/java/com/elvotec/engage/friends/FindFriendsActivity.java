/*
 * Lets the user type a name, runs a friend search through a retained FindFriendsWorkerFragment and
 * shows the sorted results in a list. The activity finds or adds the worker under its class-name
 * tag, seeds the list adapter from the worker's cached results, and implements the worker's
 * ICallback. onSearch hides the list and shows the spinner, then onSearchFinished or onError puts
 * the screen into a final state. Because the worker outlives configuration changes, a recreated
 * activity keeps the last results in its adapter.
 */
package com.elvotec.engage.friends;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elvotec.engage.AlertDialogFragment;
import com.elvotec.engage.EngageActionBarActivity;
import com.elvotec.engage.R;
import com.elvotec.mobilesdk.friends.User;

import java.util.List;

public class FindFriendsActivity extends EngageActionBarActivity implements FindFriendsWorkerFragment.ICallback {
    private TextView searchText;
    private View progressBar, emptyText;
    private ListView searchResults;

    FindFriendsWorkerFragment friendsWorker;
    private SearchResultAdapter searchResultsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_friends);

        searchText = (TextView) findViewById(R.id.search_field);
        // Only the keyboard's search action is consumed; it hides the soft keyboard before
        // searching, and any other action returns false so the default editor handling runs.
        searchText.setOnEditorActionListener(
                new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        boolean handled = false;
                        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
                            onSearch();
                            handled = true;
                        }
                        return handled;
                    }
                });
        progressBar = findViewById(R.id.progress_bar);
        emptyText = findViewById(R.id.empty_results);

        // The worker retains its instance, so after a rotation it is found here by tag and reused
        // with its cached results instead of a fresh one being added.
        friendsWorker = (FindFriendsWorkerFragment) getSupportFragmentManager().findFragmentByTag(FindFriendsWorkerFragment.class.getSimpleName());
        if (friendsWorker == null) {
            friendsWorker = new FindFriendsWorkerFragment();
            getSupportFragmentManager().beginTransaction().add(friendsWorker, FindFriendsWorkerFragment.class.getSimpleName()).commit();
        }

        searchResults = (ListView) findViewById(R.id.search_results);
        // The cached list is null until a search has finished while an activity was attached.
        searchResultsAdapter = new SearchResultAdapter(this, friendsWorker.getCachedSearchResults());
        searchResults.setAdapter(searchResultsAdapter);
    }

    @Override
    protected String getActionBarTitle() {
        return getResources().getString(R.string.menu_friend_search);
    }

    @Override
    protected boolean hasOverlayActionBar() {
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // The action bar's up arrow behaves like the back button.
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    private void onSearch() {
        // An empty field shows a toast and sends no request.
        if (TextUtils.isEmpty(searchText.getText())) {
            Toast.makeText(this, "Search field required", Toast.LENGTH_LONG).show();
        } else {
            progressBar.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.GONE);
            friendsWorker.searchForFriends(searchText.getText().toString());
            // The list stays hidden, with only the spinner showing, until the worker reports back
            // through onSearchFinished or onError.
            searchResults.setVisibility(View.GONE);
        }
    }

    @Override
    public void onError() {
        AlertDialogFragment.newInstance("Connection Error", "Please try again later.", "OK").show(getSupportFragmentManager(), "web_error");

        // The result list is still hidden from onSearch, so the empty text is what shows behind
        // the dialog.
        emptyText.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }


    @Override
    public void onSearchFinished(List<User> results) {
        // Null and zero results both show the empty text; the spinner is hidden in every case.
        if (results == null || results.size() == 0) {
            emptyText.setVisibility(View.VISIBLE);
            searchResults.setVisibility(View.GONE);
        } else {
            emptyText.setVisibility(View.GONE);
            searchResults.setVisibility(View.VISIBLE);
            searchResultsAdapter.setUsers(results);
            searchResultsAdapter.notifyDataSetChanged();
        }
        progressBar.setVisibility(View.GONE);
    }
}
