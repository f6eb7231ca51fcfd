/*
 * Shows a screen of general-info articles. A background task loads the top-level articles for the
 * session and drops those with neither a description nor children. It then either lists them or,
 * when only one is left, jumps straight to its content or its sub-list. Taps on rows end in
 * onItemClicked, which records the tapped id in the CURRENT_ARTICLE preference and opens a
 * description dialog or a deeper list. handleBackPressed reads that same preference to climb one
 * level, and leaves for the guide or the map only when no parent is left; removeHiddenItems is the
 * filter every shown list passes through.
 */
package com.velbevik.view.settings;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.aruba.guide.R;
import com.velbevik.Navigator;
import com.velbevik.core.AppPaths;
import com.velbevik.dao.TripDao;
import com.velbevik.model.Article;
import com.velbevik.model.Article2;
import com.velbevik.model.ArticleDescription;
import com.velbevik.tools.AnalyticsLogger;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.UiHelper;
import com.velbevik.view.BaseMtripActivity;

import java.util.ArrayList;

public class GeneralInfoActivity extends BaseMtripActivity {
	/**
	 * Not private because the static onItemClicked reads it through the activity reference; it is
	 * nulled in onDestroy.
	 */
	ListView listView;

	/**
	 * Session id from the facebook-session extra, passed to Article2.getArticlesInCategory both at
	 * load and when handleBackPressed rebuilds the top level.
	 */
	private String sessionId;
	private TextView titleView;

	@Override
	protected final void initServices(Bundle savedInstanceState) {
		super.initServices(savedInstanceState);
		AnalyticsLogger.logActivityView("General info");
		setContentView(R.layout.guide_general_info_panel_list_activity);

		{
			// The shared layout carries a search field that this screen does not use, so it is
			// hidden.
			View v = findViewById(R.id.searchEdit);
			v.setVisibility(View.GONE);
		}
		
		listView = (ListView)findViewById(R.id.moreListView);
		listView.setItemsCanFocus(false);
		listView.setOnItemClickListener(new ItemClickListener(this));
		
		Intent i = getIntent();
		sessionId = i.getStringExtra("facebook-session");
		
		
		 UiHelper.hideBackButtonFragment(this);
		
		
		// Database queries run off the main thread: onPreExecute shows progress, fetchData returns
		// a tagged array and onPostExecute acts on it on the main thread.
		new AsyncTask<Void,Void,Object[]>() {
			
			
			@Override
			protected final Object[] doInBackground(Void... arg0) {
				
				return fetchData();
			}
			
			// the first element of the result tells onPostExecute how to show it
			private Object[] fetchData() { 
				// Result tags: 1 means a lone article with no visible children, shown by its
				// description; 2 means a lone article with one child, shown by the child's
				// description; 3 lists several children; 5 lists the whole filtered level. Any
				// exception yields null.
				try {
					ArrayList<Article2> l = 
							Article2.getArticlesInCategory(
											TripDao.getInstance(getApplicationContext()),	
											sessionId,
											false,
											true);
									// Filtering comes before the size check, so one visible
									// article among hidden ones still counts as a single article.
									removeHiddenItems(l);
					
					if( l.size() == 1 )
					{ 
						Article2 a = l.get(0);
						ArrayList<Article2> l2 = 
								Article
									.queryArticlesByCategoryFallback(
											"" + a.articleId, 
											TripDao.getInstance(getApplicationContext()));
						removeHiddenItems(l2);
						
						// Stops before reading descriptions when the activity is closing.
						if( isFinishing() ) { return null; } 
						// E.g. one top-level entry with its own text and no children gives {1,
						// html, subject}.
						if( l2 == null || l2.isEmpty() )
						{
							String htmlDescription=null;
							ArticleDescription desc = findDetail(a.articleId);
							if(desc!=null){
								htmlDescription=desc.textHtml;
							}
							if(desc!=null){
								a.title = desc.subject;
							}
							// The description's subject replaces the article title when a
							// description exists; otherwise html stays null.
							return new Object[]{1,htmlDescription,a.title};
						}
						else
						if (l2.size() == 1) 
						{
							String htmlDescription=null;
							// With exactly one visible child the intermediate level is skipped and
							// the child's own description is shown.
							a = l2.get(0);
							ArticleDescription desc = findDetail(a.articleId);
							if(desc!=null){
								htmlDescription=desc.textHtml;
							}
							if(desc!=null){
								a.title = desc.subject;
							}
							return new Object[]{2,htmlDescription,a.title};
						}
						else
						if( l2.size() > 0)
						{
							// Carries the children plus the parent's title for the header.
							return new Object[]{3,l2,a.title,a.articleId};
						}
						else
						if(a instanceof Article)
						{
							String htmlDescription=null;
							ArticleDescription desc = findDetail(a.articleId);
							if(desc!=null){
								htmlDescription=desc.textHtml;
							}
							if(desc!=null && desc.subject!=null){
								configureToolbar(true, false);
								a.title = desc.subject;
								return new Object[]{4,a.title,a.articleId,htmlDescription,a.title};
							}
						}
						
					}
					
					// Reached when the filtered top-level list does not hold exactly one article;
					// an empty list still goes to the list view.
					return  new Object[]{5,l};
					
					
				} catch (Exception ex) {
					AndroidUtils.reportException(ex, false);
					return null;
				} 
				
			}
			
			@Override
			protected final void onPostExecute(Object[] results) {
				super.onPostExecute(results);
				
				if (!isFinishing()){
					if (results!=null && results.length>=2){
						// Pairs with showProgress(95) in onPreExecute.
						hideProgress(95);
						
						Object oType=results[0];
						// The tag sits in the array as a boxed Integer and is read back through
						// its string form.
						final int result_type=Integer.valueOf(oType.toString());
						
						if(result_type==1){
							Navigator.openInfoTabWebView(GeneralInfoActivity.this, results[1]!=null ? results[1].toString() : null, results[2]!=null ? results[2].toString() : null,
									"file://" + AppPaths.getInstance(getApplicationContext()).getGraphicsRoot());
						}
						else
						if(result_type==2){
							// results[result_type] is results[2] here, the title, the same slot
							// used by type 1.
							Navigator.openInfoTabWebView(GeneralInfoActivity.this, results[1]!=null ? results[1].toString() : null, results[result_type]!=null ? results[result_type].toString() : null, 
									"file://" + AppPaths.getInstance(getApplicationContext()).getGraphicsRoot());
						}
						else
						if(result_type==3){
							//lista sottocategorie
							@SuppressWarnings("unchecked")
							ArrayList<Article2> l=(ArrayList<Article2>)results[1];
							listView.setAdapter(new ItemAdapter(l));
							titleView=(TextView)findViewById(R.id.titleDescription);
							// The header shows the parent article's title, or stays empty when it
							// has none.
							titleView.setText(results[2]!=null ? results[2].toString():"");
						}
						else
						if(result_type==4){
							Navigator.openInfoTabWebView(GeneralInfoActivity.this, results[1]!=null ? results[1].toString() : null, results[2]!=null ? results[2].toString() : null, 
									"file://" + AppPaths.getInstance(getApplicationContext()).getDataDir() + "/files");
						}
						else
						if(result_type==5){
							@SuppressWarnings("unchecked")
							ArrayList<Article2> l=(ArrayList<Article2>)results[1];
							listView.setAdapter(new ItemAdapter(l));
							titleView=(TextView)findViewById(R.id.titleDescription);
							// For the full top-level list the header comes from the title_key
							// extra of the launching intent.
							titleView.setText(GeneralInfoActivity.this.getIntent().getStringExtra("title_key"));
						}
						
					}
					else{
						// A null result, produced when the load throws, falls back to the same
						// navigation as the back key.
						handleBackPressed();  
					}
				}
				
				
			}
			
			@Override
			protected final void onPreExecute() {
				super.onPreExecute();
				
				showProgress(95); 
				
			}
			
		}.execute();
		
	}
	
	/**
	 * Removes, in place, each article that has neither a stored description nor child articles,
	 * since selecting it leads nowhere. Matches are collected first and removed after the loop,
	 * because removing from the same ArrayList inside a for-each would throw
	 * ConcurrentModificationException. Each article costs two database lookups.
	 */
	protected final void removeHiddenItems(ArrayList<Article2> a)
	{
		ArrayList<Article2> toRemove = new ArrayList<Article2>();
		TripDao dao = TripDao.getInstance(getApplicationContext());
		for(Article2 ax : a)
		{
			boolean descFound = ArticleDescription.hasDescription(ax.articleId, dao);
			boolean hasMultiple = Article2.hasArticles("" + ax.articleId, dao);
			
			if( !descFound && !hasMultiple )
			{
				toRemove.add(ax);
			}
		}
		
		if( a != null && !a.isEmpty() )
		{
			for(Article2 x : toRemove) { a.remove(x); }
		}
	}
	

	
	/**
	 * Looks up one article's stored description; callers treat null as no description.
	 */
	private ArticleDescription findDetail(int articleId)
	{
		return
				ArticleDescription
					.findDescription(articleId, 
								    TripDao.getInstance(getApplicationContext())) ;
	}

	/**
	 * Walks one level up with the CURRENT_ARTICLE preference: Article.countArticlesFallback on the
	 * current id gives the id whose filtered children become the new list, and the preference
	 * moves to what that call returns for the first child. When it gives no id, the preference is
	 * cleared and the screen leaves for the guide if MODE_KEY is true, else the map.
	 */
	@Override
	public final void handleBackPressed() {
		
		boolean comeFromGuide = getIntent().getBooleanExtra("MODE_KEY", false);
		
		final int cId = preferences.getIntValue("CURRENT_ARTICLE");
		if( cId > 0 )
		{
			TripDao dao = TripDao.getInstance(getApplicationContext());
			int aid = Article.countArticlesFallback(cId,dao); 
			if( aid > 0 )
			{
				ArrayList<Article2> a = Article.queryArticlesByCategoryFallback(String.valueOf(aid), dao);
				removeHiddenItems(a);
				// An empty level after filtering leaves nothing to show here, so the more panel
				// opens instead.
				if( a != null && a.size() > 0)
				{
					int numberofParent=Article.countArticlesFallback(a.get(0).articleId, dao);
					preferences.putInt("CURRENT_ARTICLE",numberofParent);
					listView.setAdapter(new ItemAdapter(a));
				}
				else
				{
					Navigator.openMorePanel(this);
				}
			}
			else
			{
				preferences.removeKey("CURRENT_ARTICLE");
				
				ArrayList<Article2> a = 
						Article2.getArticlesInCategory(
												dao,	
												sessionId,
												false,
												true);
				removeHiddenItems(a);
				
				// Resets the list to the top level before leaving.
				listView.setAdapter(new ItemAdapter(a));
				
				if( comeFromGuide ) { Navigator.startGuideActivity(this); }
				else { Navigator.openMap(this); }
			}
		}
		else
		{
			if( comeFromGuide ) { Navigator.startGuideActivity(this); }
			else { Navigator.openMap(this); }
		}
	}
	
	/**
	 * Handles a tap on a row, running its queries on the calling thread. The tapped id is stored
	 * first so handleBackPressed can climb from it. Then its visible children decide the outcome:
	 * one child shows that child's description in a dialog, several open a nested article list
	 * titled with the tapped item, and none show the tapped article's own description.
	 */
	static void onItemClicked(GeneralInfoActivity activity, int position)
	{
		Article2 item = (Article2)activity.listView.getAdapter().getItem(position);
		activity.preferences.putInt("CURRENT_ARTICLE", item.articleId);
		
		ArrayList<Article2> l = 
				Article
					.queryArticlesByCategoryFallback(
							"" + item.articleId, 
							TripDao.getInstance(activity.getApplicationContext()));
		activity.removeHiddenItems(l);
		
		if( l != null && !l.isEmpty() )
		{
			if( l.size() == 1 )
			{
				Article2 a = l.get(0);
				ArticleDescription desc = activity.findDetail(a.articleId);
				String htmlDescription = desc != null ? desc.textHtml : null;
				if(desc!=null){
					a.title = desc.subject;
				}
				Navigator.showWebContentDialog(activity.getSupportFragmentManager(), htmlDescription, a.title,
						"file://" + AppPaths.getInstance(activity.getApplicationContext()).getGraphicsRoot(), -1, true);
				return;
			}
			// Any size reaching this point is at least two, since the single-child case has
			// already returned.
			if( l.size() > 0 )
			{
				Navigator.openArticleList(activity, item.title, "" + item.articleId, activity.getIntent());
				return;
			}
			if( item instanceof Article )
			{
				ArticleDescription desc = activity.findDetail(item.articleId);
				String htmlDescription = desc != null ? desc.textHtml : null;
				if( desc != null && desc.subject != null )
				{
					activity.configureToolbar(true, false);
					item.title = desc.subject;
					Navigator.showWebContentDialog(activity.getSupportFragmentManager(), htmlDescription, item.title,
							"file://" + AppPaths.getInstance(activity.getApplicationContext()).getDataDir() + "/files", -1, true);
				}
			}
			return;
		}
		
		// A leaf article: only its own description is left to show.
		ArticleDescription desc = activity.findDetail(item.articleId);
		String htmlDescription = desc != null ? desc.textHtml : null;
		if(desc!=null){
			item.title = desc.subject;
		}
		Navigator.showWebContentDialog(activity.getSupportFragmentManager(), htmlDescription, item.title,
				"file://" + AppPaths.getInstance(activity.getApplicationContext()).getGraphicsRoot(), -1, true);
	}
	

	/**
	 * Lists Article2 rows with the more-panel item layout, showing only the title.
	 */
	private final class ItemAdapter extends ArrayAdapter<Article2> 
	{
		ItemAdapter(ArrayList<Article2> a) { super(getApplicationContext(), R.layout.more_panel_list_item, a); }
		
		@Override public boolean areAllItemsEnabled() { return true; } 
		
		@Override
		public long getItemId(int position) {
			Article2 x = getItem(position);
			// Row ids are the article's ownerId, not its articleId; -1 marks a missing item.
			if( x != null ) { return x.ownerId; }
			else { return -1; }
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ItemViewHolder holder;
			
			// Freshly inflated rows store their holder in the view tag, so recycled rows skip the
			// findViewById lookups.
			if( convertView == null ) 
			{
				//new view
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.more_panel_list_item, parent, false); 
				holder = new ItemViewHolder( convertView ); 
				convertView.setTag(holder);
			}
			else
			{
				//recycle an existing view
				holder = (ItemViewHolder)convertView.getTag();
			}
			
			Article2 o = getItem(position);
			TextView v = holder.titleView;
			
			v.setBackgroundColor(Color.TRANSPARENT);
			// String.format prints a null title as the text null.
			v.setText(String.format("%s%s", "", o.title));
			
			return convertView;
		}
		
		private final class ItemViewHolder {
			
			public final TextView titleView;
			
			public ItemViewHolder(View parent) {
				// The icon is hidden once per inflated row; recycled rows keep it hidden.
				View v = parent.findViewById(R.id.itemIconIV);
					v.setVisibility(View.GONE);
				
				this.titleView = (TextView)parent.findViewById(R.id.itemTitleTV);
			}
		}
		
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Clears the view references after destruction; the isFinishing checks in the background
		// task keep it from using them afterwards.
		this.listView = null;
		this.titleView = null;
	}

}
