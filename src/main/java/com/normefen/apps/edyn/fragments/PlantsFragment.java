/*
 * Shows plants in titled sections, with a search box, a filter screen and swipe-to-refresh.
 * retrievePlants runs on a background thread. It builds a RECOMMENDED section from plant ids
 * stored in preferences for the default garden, then POPULAR and OTHER sections from the plant
 * table, each led by a header Plant, and passes the flat list to the adapter. The difficulty and
 * category selections feed both queries, while the season selection only travels to and from the
 * filter activity. A filter result replaces these fields and reloads the list. The list layout is
 * wrapped in a SwipeRefreshLayout subclass built in onCreateView, and onViewCreated wires it to
 * reload on refresh.
 */
package com.normefen.apps.edyn.fragments;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.normefen.apps.edyn.EdynApp;
import com.normefen.apps.edyn.R;
import com.normefen.apps.edyn.activities.PlantFilterActivity;
import com.normefen.apps.edyn.adapters.PlantsAdapter;
import com.normefen.apps.edyn.common.DatabaseHelper;
import com.normefen.apps.edyn.common.Log;
import com.normefen.apps.edyn.models.Garden;
import com.normefen.apps.edyn.models.Plant;
import de.halfbit.pinnedsection.PinnedSectionListView;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PlantsFragment extends ListFragment {
  private static final String TAG = PlantsFragment.class.getSimpleName() + " [EDYN] ";
  /**
   * Tells the filter activity's result apart in onActivityResult.
   */
  public static final int PLANT_FILTER_REQUEST_CODE = 250;
  private ListView mListView;
  private PlantsAdapter mPlantDBAdapter;
  private EditText mEditText;
  private Button mCancelSearch;
  private Button mBackButton;
  private SwipeRefreshLayout mSwipeRefreshLayout;

  /**
   * Both queries keep rows with mDifficulty at most this value plus one, so the default 4 allows
   * difficulties up to 5.
   */
  private int mSelectedDifficultyLevel = 4;
  /**
   * When empty, the queries place no category restriction beyond requiring mCategory to be
   * non-null.
   */
  private ArrayList<String> mSelectedPlantTypes = new ArrayList<>();
  /**
   * Only sent to and received from the filter activity; neither query reads it.
   */
  private ArrayList<String> mSelectedSeasons = new ArrayList<>();

  public PlantsFragment() {
  }// constructor

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    if (requestCode == PLANT_FILTER_REQUEST_CODE && resultCode == Activity.RESULT_OK) {

      // A missing extra gives 0, which allows difficulties up to 1.
      mSelectedDifficultyLevel = data.getIntExtra("selectedDifficultyLevel", 0);
      mSelectedPlantTypes = data.getStringArrayListExtra("selectedPlantTypes");
      mSelectedSeasons = data.getStringArrayListExtra("selectedSeasons");
      // Reloads every section so the new selections apply.
      retrievePlants();
    }
  }


  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View listFragmentView = inflater.inflate(R.layout.fragment_plants, container, false);

    Log.d(TAG, " [onCreateView] ");
    mEditText = (EditText) listFragmentView.findViewById(R.id.searchEditText);
    mEditText.setHintTextColor(getResources().getColor(R.color.white));

    mEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        // mCancelSearch and mBackButton are assigned later in onCreateView; the listener reads
        // them only when focus changes.
        if (hasFocus) {
          mCancelSearch.setVisibility(View.VISIBLE);
          mBackButton.setVisibility(View.INVISIBLE);
        }// hasFocus

        else {
          mCancelSearch.setVisibility(View.INVISIBLE);
          mBackButton.setVisibility(View.VISIBLE);
        }// no hasFocus
      }// onFocusChange
    });// setOnFocusChangeListener


    listFragmentView.findViewById(R.id.filterButV).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        handlePlantsFilter(view);
      }// click
    });

    mListView = (ListView) listFragmentView.findViewById(android.R.id.list);
    // Four times the default friction makes flings stop sooner.
    mListView.setFriction(ViewConfiguration.getScrollFriction() * 4);


    // Move our view to a new SwipeRefreshLayout
    mSwipeRefreshLayout = new ListFragmentSwipeRefreshLayout(getActivity());
    // The inflated layout becomes the refresh layout's child, and the refresh layout is what
    // onCreateView returns, so getView() later yields this wrapper.
    mSwipeRefreshLayout.addView(listFragmentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    mSwipeRefreshLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    // Setup the Adapter for the ListFragment.
    mPlantDBAdapter = new PlantsAdapter(getActivity(), new ArrayList<Plant>(0));
    // The load is started with the adapter still empty; onPostExecute fills it once the queries
    // finish.
    retrievePlants();
    mListView.setAdapter(mPlantDBAdapter);
    ((PinnedSectionListView) mListView).setShadowVisible(false);

    mCancelSearch = (Button) listFragmentView.findViewById(R.id.cancelSearch);
    mCancelSearch.setOnClickListener(mOnSearchCancelListener);
    mCancelSearch.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaRegular());

    mBackButton = (Button) listFragmentView.findViewById(R.id.backButV);
    mBackButton.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaRegular());

    mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
      @Override
      public void onScrollStateChanged(AbsListView absListView, int scrollState) {

      }

      @Override
      public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        boolean enable = false;
        if (mListView != null && mListView.getChildCount() > 0) {
          // check if the first item of the list is visible
          boolean firstItemVisible = mListView.getFirstVisiblePosition() == 0;
          // check if the top of the first item is visible
          boolean topOfFirstItemVisible = mListView.getChildAt(0).getTop() == 0;
          // Pull-to-refresh is allowed only when the list is at its very top: first visible
          // position 0 and that row's top edge at 0. A list with no children keeps it disabled.
          enable = firstItemVisible && topOfFirstItemVisible;
        }
        mSwipeRefreshLayout.setEnabled(enable);
      }
    });// setOnScrollListener

    return mSwipeRefreshLayout;
  }// onCreateView


  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    Log.d(TAG, " [onViewCreated] ");

    // A refresh reruns the full load, and its onPostExecute stops the spinner.
    mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh() {
        Log.d(TAG, " onRefresh ");
        retrievePlants();
      }
    });

    // Finds the search box through the wrapper view, which contains the inflated layout.
    mEditText = (EditText) getView().findViewById(R.id.searchEditText);
    mEditText.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
      }

      @Override
      public void afterTextChanged(Editable editable) {
        // The whole current text is lowercased with the default locale and sent to the adapter on
        // every change.
        String text = mEditText.getText().toString().toLowerCase(Locale.getDefault());
        mPlantDBAdapter.filter(text);
      }
    });

// End search with submit:
    mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Any editor action, whatever its actionId, only hides the keyboard. Returning true marks
        // the action as handled.
        Log.d(TAG, " onEditorAction " + actionId);
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hide the soft keyboard:
        imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
        return true;
      }
    });

  }// onViewCreated

  /**
   * Returns plants whose popularOrRecommended column equals plantType and whose difficulty is at
   * most mSelectedDifficultyLevel + 1. They are limited to the selected categories, or to any
   * non-null category when none is selected, and sorted by name ascending. It runs on the
   * background thread and returns null after logging a database exception.
   */
  private List<Plant> allPlantsByType(Context context, String plantType)
  {
    Log.d(TAG, " [allPlantsByType] " + plantType);
    try {
      Dao<Plant, Integer> plantDao = DatabaseHelper.getInstance(context).getPlantDao();

      QueryBuilder<Plant, Integer> plantQuery = plantDao.queryBuilder();

      // For example, level 2 and no selected types give popularOrRecommended = '1_popular' AND
      // mDifficulty <= 3 AND mCategory IS NOT NULL.
      Where<Plant, Integer> plantQueryWhere = plantQuery.where().eq("popularOrRecommended", plantType)
          .and().le("mDifficulty", mSelectedDifficultyLevel + 1);

      if(mSelectedPlantTypes.isEmpty()) {
        plantQueryWhere.and().isNotNull("mCategory");
      } else {
        plantQueryWhere.and().in("mCategory", mSelectedPlantTypes);
      }

      return plantQuery.orderBy("mName", true).query();
    } catch(android.database.SQLException e) {
      Log.e(TAG, "", e);
    } catch(java.sql.SQLException e) {
      Log.e(TAG, "", e);
    }
    return null;
  }// allPlantsByType


  private void handlePlantsFilter(View v) {
    Log.d(TAG, " [handlePlantsFilter] ");
    Intent intent = new Intent(getActivity(), PlantFilterActivity.class);
    // Passes the current selections to the filter activity, which returns the new ones through
    // onActivityResult.
    intent.putExtra("selectedDifficultyLevel", mSelectedDifficultyLevel)
        .putExtra("selectedPlantTypes", mSelectedPlantTypes)
        .putExtra("selectedSeasons", mSelectedSeasons);
    // Started from the fragment, so the result comes back to this fragment's onActivityResult.
    startActivityForResult(intent, PLANT_FILTER_REQUEST_CODE);
  }// handlePlantsFilter


  private void retrievePlants() {
    Log.d(TAG, " [retrievePlants] ");
    // Each call starts a new task, and each task's onPostExecute replaces the adapter data.
    new AsyncTask<Void, Void, List<Plant>>() {
      @Override
      protected List<Plant> doInBackground(Void... params) {
        List<Plant> ret = new ArrayList<>();
        Context context = EdynApp.getInstance();
        // Priority - sort type as key:
        LinkedHashMap<String, String> types = new LinkedHashMap<>();
        // The keys are the popularOrRecommended values that get queried, in insertion order. The
        // values are the section header titles.
        types.put("0_recommended", "RECOMMENDED");
        types.put("1_popular", "POPULAR");
        types.put("2_all", "OTHER");

        List<Plant> recommended = retrieveRecommendedPlants();

        if(recommended != null && !recommended.isEmpty()) {
          // A header row is a Plant built from the section title and 0, placed before that
          // section's plants.
          ret.add(new Plant(types.get("0_recommended"), 0));
          ret.addAll(recommended);
          // Removing the key stops the loop from querying "0_recommended" by column value. If the
          // preference list yields no rows, the loop queries all three keys instead.
          types.remove("0_recommended");
        }

        for (Map.Entry<String, String> entry : types.entrySet()) {
          List<Plant> all = allPlantsByType(context, entry.getKey());

          // A section with no rows, or whose query failed, is left out along with its header.
          if(all == null || all.isEmpty()) {
            continue;
          }
          ret.add(new Plant(entry.getValue(), 0));
          ret.addAll(all);
        }// types
        // For example, 2 recommended, 0 popular and 5 other plants give a RECOMMENDED header, 2
        // plants, an OTHER header and 5 plants.
        return ret;
      }// doInBackground

      @Override
      protected void onPostExecute(List<Plant> result) {
        super.onPostExecute(result);
        // Runs on the UI thread. It swaps in the new rows and stops the refresh spinner started by
        // a swipe.
        mPlantDBAdapter.setData(result);
        mSwipeRefreshLayout.setRefreshing(false);
      }//onPostExecute
    }.execute();
  }// retrievePlants



  /*
    Return the separate section filtered and sorted with other criteria:
   */
  private List<Plant> retrieveRecommendedPlants() {
    // Returns null when there is no default garden or when the query throws.
    Log.d(TAG, " [retrieveRecommendedPlants] ");
    Garden defaultGarden = Garden.getDefaultGarden(EdynApp.getInstance());
    if (defaultGarden == null) {
      return null;
    }
    // The preference key is the prefix followed by the default garden's gid. Its value holds plant
    // ids separated by '|'.
    String key = String.format("%s%s", "kGardenRecommendedKeyPrefix_", defaultGarden.getGid());
    String prefValues = EdynApp.getInstance().getPref(key);

    // With no stored value, the id array stays empty.
    Object[] pids = new Object[0];

    if (prefValues != null) {
      // split takes a regular expression, so the pipe is escaped; for example, "12|40|7" gives
      // three ids.
      pids = prefValues.split("\\|");
    }// prefValues

    try {

      Dao<Plant, Integer> plantDao = DatabaseHelper.getInstance(EdynApp.getInstance()).getPlantDao();

      QueryBuilder<Plant, Integer> plantQuery = plantDao.queryBuilder();
      // Same difficulty and category filters as allPlantsByType, but rows are chosen by mPID
      // instead of popularOrRecommended.
      Where<Plant, Integer> plantQueryWhere = plantQuery.where().in("mPID", pids)
          .and().le("mDifficulty", mSelectedDifficultyLevel + 1);

      if(mSelectedPlantTypes.isEmpty()) {
        plantQueryWhere.and().isNotNull("mCategory");
      } else {
       plantQueryWhere.and().in("mCategory", mSelectedPlantTypes);
      }

      return plantQuery.orderBy("mName", true).query();
    } catch(android.database.SQLException e) {
      Log.e(TAG, "", e);
    } catch(java.sql.SQLException e) {
      Log.e(TAG, "", e);
    }
    return null;
  }// retrieveRecommendedPlants

  /**
   * Resets the search. It hides the keyboard, empties and unfocuses the box, shows the back button
   * again and clears the adapter filter. getActivity() is called only on click, not when this
   * field is initialized.
   */
  private View.OnClickListener mOnSearchCancelListener = new View.OnClickListener() {
    public void onClick(View v) {
      InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
      mEditText.setText("");
      mEditText.clearFocus();
      mCancelSearch.setVisibility(View.INVISIBLE);
      mBackButton.setVisibility(View.VISIBLE);
      mPlantDBAdapter.filter("");
    }
  };// mOnSearchCancelListener


  /**
   * The refresh layout's direct child is the inflated layout, not the list. This subclass
   * therefore asks the fragment's ListView whether it can scroll up.
   */
  private class ListFragmentSwipeRefreshLayout extends SwipeRefreshLayout {

    public ListFragmentSwipeRefreshLayout(Context context) {
      super(context);
    }

    /**
     * We need to override this method to properly signal when a
     * 'swipe-to-refresh' is possible.
     *
     * @return true if the {@link ListView} is visible and can scroll up.
     */
    @Override
    public boolean canChildScrollUp() {
      boolean ret = false;
      final ListView listView = getListView();

      // A list that is not visible never blocks the pull. A direction of -1 asks whether the list
      // can still scroll toward its top.
      if (listView.getVisibility() == View.VISIBLE) {
        ret = ViewCompat.canScrollVertically(listView, -1);
      }

      return ret;
    }// canChildScrollUp
  }// ListFragmentSwipeRefreshLayout

}// PlantsFragment
