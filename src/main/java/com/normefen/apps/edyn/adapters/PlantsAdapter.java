package com.normefen.apps.edyn.adapters;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.normefen.apps.edyn.EdynApp;
import com.normefen.apps.edyn.R;
import com.normefen.apps.edyn.activities.PlantDetailsActivity;
import com.normefen.apps.edyn.common.Log;
import com.normefen.apps.edyn.models.Plant;
import com.normefen.apps.edyn.views.EdynRatingBar;
import de.halfbit.pinnedsection.PinnedSectionListView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.tartarus.snowball.ext.PorterStemmer;

/**
 * Adapter class for the {@link ListView} used to display the list of plants
 * under various categories.
 */
public class PlantsAdapter extends BaseAdapter implements PinnedSectionListView.PinnedSectionListAdapter
{
    private static final String TAG = PlantsAdapter.class.getSimpleName() + " [EDYN] ";
    /**
     * Represents the current {@link Activity} in which this adapter is being
     * used.
     */
    private Activity mActivity;

    /**
     * The backing data for this adapter. It contains list of {@link Plant}
     * items.
     */
    private ArrayList<Plant> mPlantList;

    /**
     * The backing data for this adapter. It contains pseudo list of
     * {@link Plant} items used to save search results.
     */
    private List<Plant> mPlantSearchList;

    /**
     * {@link LayoutInflater} instance used to inflate view for this
     * {@link ListView}.
     */
    private LayoutInflater mLayoutInflater;

    /**
     * Basic constructor
     * 
     * @param activity
     * @param dataList
     */
    public PlantsAdapter(Activity activity, List<Plant> dataList)
    {
        Log.d(TAG, " [constructor] ");
        mActivity = activity;
        mPlantList = new ArrayList<>();
        if (dataList != null)
            mPlantList.addAll(dataList);

        // The search list is this same list object, not a copy. filter() clears and refills it in
        // place, so the list passed in changes too. When dataList is null, filter() does nothing
        // and getCount() returns 0.
        mPlantSearchList = dataList;
    }

    /**
     * Type 0 marks a section header. A header is held back and returned, and it is added only just
     * before the first non-header row that follows it. The caller passes the returned value into
     * the next call, so each header appears at most once.
     */
    public Plant addPlant(Plant section, Plant plant) {
        if (plant.getType() == Plant.SECTION) {
            section = plant;
        } else {
            if (section != null) {
                mPlantSearchList.add(section);
                section = null;
            }
            mPlantSearchList.add(plant);
        }
        return section;
    }
    
    /**
     * Used to filter a list of items based on the given search text. It also
     * uses Porter-Stemmer algorithm to enhance plant search functionality.
     * 
     * @param text
     */
    public synchronized void filter(String text)
    {
        PorterStemmer stemmer = new PorterStemmer();
        if (mPlantSearchList != null && mPlantList != null)
        {
            // text must not be null. An empty text restores the full list below.
            String searchText = text.toLowerCase(Locale.getDefault());
         // stemming word
            stemmer.setCurrent(searchText);
            stemmer.stem();
            // A plant name matches if it contains either the raw or the stemmed search text.
            String stemmedWord = stemmer.getCurrent().toLowerCase(Locale.getDefault());
            // clear search list
            mPlantSearchList.clear();
            // if length is 0, add all plant whole list to the search list
            if (searchText.length() == 0)
                mPlantSearchList.addAll(mPlantList);
            else
            {
            	// This counts the headers added. Every header added here is followed by its plant,
            	// so the size equals the counter only when no plant matched.
            	int counter = 0;
            	Plant section = null;
                for (Plant plant : mPlantList)
                {
                	// plant name
                    String plantName = plant.getName().toLowerCase(Locale.getDefault());
                    // A header is kept pending until a plant under it matches, so sections with no
                    // match are left out.
                    if (plant.getType() == Plant.SECTION) {
                    	section = plant;
                    } else {
	                    // checking plant name contains search text or stemmed word
	                    boolean contains = (plantName.contains(searchText) || plantName.contains(stemmedWord));
	                    if (contains)
	                    {
	                    	if (section != null) {
	                    		mPlantSearchList.add(section);
	                    		section = null;
	            				counter++;
	            			}
	                        mPlantSearchList.add(plant);
	                    }
                    }
                }
                // no direct match: fall back to words within a small edit distance
                if (mPlantSearchList.size() == counter) {
                	// LinkedHashMap keeps the order of mPlantList, so each header stays ahead of
                	// its plants.
                	Map<Plant, Integer> matchDistance = new LinkedHashMap<>();
                	Plant sectionDistance = null;
                	for (Plant plant : mPlantList)
	                {
	                	if (plant.getType() == Plant.SECTION) {
	                		sectionDistance = plant;
	                	} else {
	                		String[] words = plant.getName().toLowerCase(Locale.getDefault()).split(" +");
	                		for (String word : words) {
	                		    // Each word of the name is compared to the stemmed text. For
	                		    // example, distance("kale", "kales") is 1.
	                		    int distance = distance(word, stemmedWord);
	                		    // Only the first word within distance 2 is recorded for a plant. A
	                		    // later word with a smaller distance does not replace it.
	                		    if(distance < 3 && !matchDistance.containsKey(plant))
	                		    {
	                		    	if (sectionDistance != null) {
	                            		// Headers are stored with the value 1 so that the display
	                            		// loop below keeps them whenever isMatch is true.
	                            		matchDistance.put(sectionDistance, 1);
	                            		sectionDistance = null;
	                    			}
	                		    	matchDistance.put(plant, distance);
	                		    }
	                		}
	                	}
	                }
                	boolean isMatch = false;
                	// Entries with distance 0 are shown only when no entry has 1 or 2. A recorded
                	// header always has 1.
                	if (matchDistance.containsValue(1) || matchDistance.containsValue(2)) {
                		isMatch = true;
                	}
                	Plant sectionDisplay = null;
                	for(Plant match : matchDistance.keySet()) 
    				{
    					if (isMatch && matchDistance.get(match) == 1) {
    						sectionDisplay = addPlant(sectionDisplay, match);
    	                } else if (isMatch && matchDistance.get(match) == 2) {
                			sectionDisplay = addPlant(sectionDisplay, match);
                		}
    					if (!isMatch) {
    						sectionDisplay = addPlant(sectionDisplay, match);
    					}
                    }
                }
            }
            // The list was changed in place, so the view must be told to redraw.
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount()
    {
        // Returns 0 while either list is null.
        return mPlantList == null ? 0
                : mPlantSearchList == null ? 0 : mPlantSearchList.size();
    }

    @Override
    public Plant getItem(int position)
    {
        return mPlantSearchList.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }
    
    @Override
    public int getItemViewType(int position) {
    	// Plant types must be 0 (header) or 1, because ListView needs view types below
    	// getViewTypeCount().
    	return getItem(position).getType();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // View holder pattern
        VHolder vHolder = null;
        // ListView only hands back a recycled view of the same view type, so the holder in its tag
        // fits this row's layout.
        if (convertView == null)
        {
            if (mLayoutInflater == null)
                mLayoutInflater = LayoutInflater.from(parent.getContext());
            
            vHolder = new VHolder();
            if (getItemViewType(position) == Plant.SECTION) {
            	convertView = mLayoutInflater.inflate(R.layout.plant_section_item,
            			parent, false);
            	
            	// title
                vHolder.title = (TextView) convertView
                        .findViewById(R.id.plants_list_item_title);
                // apply custom typeface to UI elements
                vHolder.title.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaBold());
            } else {
	            convertView = mLayoutInflater.inflate(R.layout.list_item_plants,
	                    parent, false);
	
	            // thumbnail image
	            vHolder.thumbnail = (ImageView) convertView
	                    .findViewById(R.id.plants_list_item_round_image_view);
	
	            // title
	            vHolder.title = (TextView) convertView
	                    .findViewById(R.id.plants_list_item_title);
	
	            // description
	            vHolder.desc = (TextView) convertView
	                    .findViewById(R.id.plants_list_item_sub_title);
	
	            // apply custom typeface to UI elements
	            vHolder.title.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaBold());
	            vHolder.desc.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaCondRegular());
	            
	            vHolder.ratingBar = (EdynRatingBar) convertView.findViewById(R.id.ratingBar);
            }
            // add holder as view's tag
            convertView.setTag(vHolder);
        } else
            vHolder = (VHolder) convertView.getTag();

        if (mPlantSearchList != null)
        {
            // get the data object for the corresponding position
            final Plant plant = mPlantSearchList.get(position);

            // Header rows have only a title. Their holder has no thumbnail, desc or ratingBar.
            if (plant.getType() == Plant.SECTION) {
                vHolder.title.setText(plant.getName());
            } else {
	            EdynApp.getInstance().getImageLoader().displayImage(
	                    plant.getImageUrl(),
	                    vHolder.thumbnail,
	                    EdynApp.getInstance().getDisplayOptions());
	            vHolder.title.setText(plant.getName());
	            vHolder.desc.setText(plant.getCategory());
	            vHolder.ratingBar.setRating(plant.getRating());
	            vHolder.ratingBar.setIsIndicator(true);
	            // The listener is replaced on every bind so a recycled row opens the plant it now
	            // shows. Header rows use their own view type, so they never get this listener.
	            convertView.setOnClickListener(new View.OnClickListener()
	            {
	                @Override
	                public void onClick(View v)
	                {
	                    if (plant != null)
	                    {
	                        // open plant details activity
	                        mActivity.startActivity(new Intent(mActivity,
	                                PlantDetailsActivity.class).putExtra(
	                                "plantId", plant.getPID()));
	                    }
	                }
	            });
            }
        }

        return convertView;
    }
    
    @Override
    public int getViewTypeCount() {
        // There are two view types: section header (0) and plant row.
        return 2;
    }

    @Override
    public boolean isItemViewTypePinned(int viewType) {
        // PinnedSectionListView keeps section headers pinned at the top while scrolling.
        return viewType == Plant.SECTION;
    }
    
    /**
     * Static internal class used to refer to ListView cells used in
     * {@link PlantsAdapter}.
     */
    private static class VHolder
    {
        ImageView thumbnail;
        TextView title;
        TextView desc;
        EdynRatingBar ratingBar;
    }

    /**
     * Used to set data for the list. The complete list is reloaded.
     * 
     * @param plants
     */
    public void setData(List<Plant> plants)
    {
        if (plants != null)
        {
            // clear existing data
            mPlantList.clear();
            // add the given list to the existing list
            mPlantList.addAll(plants);
            // As in the constructor, the search list is the caller's list object. A null argument
            // leaves the current data unchanged.
            mPlantSearchList = plants;
            // refresh data
            notifyDataSetChanged();
        }
    }
    
    /**
     * Levenshtein edit distance computed with a single row of size b.length() + 1. For example,
     * "rose" and "rise" give 1.
     */
    private int distance(String a, String b) {
        // i == 0
        int [] costs = new int [b.length() + 1];
        for (int j = 0; j < costs.length; j++)
            costs[j] = j;
        for (int i = 1; i <= a.length(); i++) {
            // j == 0; nw = lev(i - 1, j)
            costs[0] = i;
            // nw holds the diagonal value lev(i-1, j-1), which is the old costs[0] before it was
            // overwritten.
            int nw = i - 1;
            for (int j = 1; j <= b.length(); j++) {
                // This takes the smaller of an insert or delete (+1) and a match or substitution
                // from the diagonal.
                int cj = Math.min(1 + Math.min(costs[j], costs[j - 1]), a.charAt(i - 1) == b.charAt(j - 1) ? nw : nw + 1);
                // The old costs[j] is saved first; it becomes the diagonal for the next j.
                nw = costs[j];
                costs[j] = cj;
            }
        }
        return costs[b.length()];
    }
}
