/*
 * Lists the saved paper history of the subscription given by the subId extra. The screen has
 * buttons to mark everything read and to clear everything, and a long-press delete for one entry.
 * When a subId is given, a footer button opens NewsActivity without a local copy. Each change goes
 * to the database through a fresh NewsDbAdapter, and initList then reloads the whole list, which
 * also sets the empty-state image and enables or disables both buttons. Tapping a row opens the
 * stored copy and marks it read. After any confirmed delete, the next key press sets RESULT_OK
 * with a delAll marker for the caller.
 */
package com.sohu.newsclientyouthdigest.nui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sohu.newsclientyouthdigest.NewsActivity;
import com.sohu.newsclientyouthdigest.R;
import com.sohu.newsclientyouthdigest.comm.ExpressLog;
import com.sohu.newsclientyouthdigest.util.NewsDbAdapter;

import java.util.ArrayList;

public class PaperHistoryActivity extends ListActivity {

	static final String TAG="PaperHistoryActivity";
	
	private PaperHistoryAdapter adapter = null;
	public static final int REQUEST_CODE = 106;
	private String subId = null;
	/**
	 * Item id of the only context menu entry; onContextItemSelected matches on it.
	 */
	protected final int MENU_DEL = 3;
	public static final String SUBID="subId";
	public static final String TYPE_DEL_ALL = "delAll";
	private Button moreBtn = null;
	private LinearLayout moreLayout = null;
	private ImageView imageView =null;
	private ImageButton markall;
	private ImageButton clear;
	/**
	 * Set once any delete is confirmed, single entry or all, and never reset; onKeyDown reads it
	 * to report a result.
	 */
	private boolean isCleareAll = false;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, or Android throws.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.paperhistory);
		adapter = new PaperHistoryAdapter(getBaseContext());
		imageView = (ImageView) findViewById(R.id.paperhistory_none);
		
		markall= (ImageButton) findViewById(R.id.paperhistory_button_markall);
		markall.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				updateAllReadState();
				
			}
		});
		clear= (ImageButton) findViewById(R.id.paperhistory_button_clear);
		clear.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// With an empty list nothing happens (initList also disables the button). The
				// first row's title only titles the dialog, and the null termId asks to clear
				// everything.
				if(adapter.getCount()>0){
				PaperHistory paper =(PaperHistory) adapter.getItem(0);
				cleanPaper(paper.getTitle(),null);
				
				}
			}
		});
		TextView txtTitle = (TextView)findViewById(R.id.txtTitle);
		txtTitle.setText(R.string.paperManager);
		// May be null; then the default title stays, no "more" footer is added, and the same null
		// goes to every NewsDbAdapter call.
		subId = getIntent().getStringExtra(SUBID);
		ExpressLog.out(TAG,"PaperHistoryActivity_subId:"+subId);
		if(subId!=null&&!"".equals(subId)){
			String title= new NewsDbAdapter(this).getPubName(subId);
			ExpressLog.out(TAG,"PaperHistoryActivity_title:"+title);
			if(title!=null){
				txtTitle.setText(title);
			}
			moreLayout =(LinearLayout) LayoutInflater.from(this).inflate(R.layout.paperhistory_more, null);
			getListView().addFooterView(moreLayout);
			moreBtn = (Button) findViewById(R.id.paperhistory_more_btn);
			moreBtn.setText(getString(R.string.paperhistorybtn_txt));
			moreBtn.setVisibility(Button.VISIBLE);
	
		
		// Set inside the subId branch because moreBtn is only found there.
		moreBtn.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				gotoNews(false,-1);
				
			}
		});
		
		}
		// A spacer footer passed as not selectable, so it takes no clicks; added after the "more"
		// footer, so it is last.
		getListView().addFooterView(LayoutInflater.from(PaperHistoryActivity.this).inflate(R.layout.height_layout, null),null,false);
		// Footers are added before the adapter is set, which older Android versions require.
		setListAdapter(adapter);
	
		
	
		initList(getPaperHistory(subId));
		
		
		registerForContextMenu(getListView());
	}
	  /**
	   * Reloads from the database on return, so a row that gotoNews marked read before leaving now
	   * shows as read.
	   */
	  protected void onRestart() {
			super.onRestart();
			
			initList(getPaperHistory(subId));
		}
	  /**
	   * Expects a non-null list. It replaces the adapter's list and then notifies it, so the rows
	   * are redrawn from the new data.
	   */
	  private void initList(ArrayList<PaperHistory> arrayList){
		if(arrayList.size()==0){
			imageView.setVisibility(ImageView.VISIBLE);
			markall.setEnabled(false);
			clear.setEnabled(false);
		}else{
			imageView.setVisibility(ImageView.GONE);
			markall.setEnabled(true);
			clear.setEnabled(true);
		}
			
			adapter.setList(arrayList);
		
			adapter.notifyDataSetChanged();
			
	}
	  private ArrayList<PaperHistory> getPaperHistory(String subId){
			// This local NewsDbAdapter hides the list adapter field of the same name.
			NewsDbAdapter adapter = new NewsDbAdapter(getBaseContext());
			
			ArrayList<PaperHistory> arrayList = adapter.getPaperHistory(subId);
		
			return arrayList;
	  }
	protected void onListItemClick(ListView l,View v,int position,long id){
		super.onListItemClick(l, v, position, id);
		
		
		gotoNews(true,position);
		
	}
	/**
	 * isLocal true opens the stored copy at position, passing its termId, lpath and rurl, and
	 * marks that term read. false passes the pubIds found for subId instead. Any exception is
	 * printed and the activity stays open.
	 */
	private void gotoNews(boolean isLocal, int position){
		try{
		Intent intent = new Intent(PaperHistoryActivity.this, NewsActivity.class);
		intent.putExtra("openNewsFromType", "4");
		if(isLocal){
			PaperHistory paper =(PaperHistory) adapter.getItem(position);
			intent.putExtra("isLocalNews", true);
			intent.putExtra("termId",paper.getTermId());
			intent.putExtra("lpath",paper.getLpath());
			intent.putExtra("rurl",paper.getRurl());
			NewsDbAdapter adapter = new NewsDbAdapter(getBaseContext());
			// Written before NewsActivity starts, so onRestart already sees the new state.
			adapter.updatePaperHistoryReaderState(subId,paper.getTermId());
			
		}else{
			intent.putExtra("isLocalNews", false);
			String pubIds= new NewsDbAdapter(getBaseContext()).getPubIds(subId);
			intent.putExtra("pubIds", pubIds);
		}
		intent.putExtra("subId", subId);
		startActivity(intent);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	@Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    	menu.add(0, MENU_DEL, 0, getString(R.string.paperhistorymenu_del));
    	super.onCreateContextMenu(menu, v, menuInfo);
    }  
	@Override
    public boolean onContextItemSelected(MenuItem item) {
       final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
       switch (item.getItemId()) {
       case MENU_DEL:
    	  
    	   // The position counts list rows including footers, and getItem returns null past the
    	   // data rows, so the "more" footer deletes nothing.
    	   final int position = info.position;
    	   PaperHistory paper =(PaperHistory) adapter.getItem(position);
    	   if(paper!=null)
    	   cleanPaper(paper.getHeader(), paper.getTermId());
       }
      
       return super.onContextItemSelected(item);
	}
	// A null termId asks to clear the whole history of this subscription
	private void cleanPaper(String title, final String termId){
		new AlertDialog.Builder(this)
		.setIcon(
                android.R.drawable.ic_dialog_alert)
		.setTitle(title)
		.setMessage((termId ==null)?R.string.confirmclearAll:R.string.confirmclearCurrent)
		.setNegativeButton(
                R.string.cancel,
                new DialogInterface.OnClickListener() {

                    public void onClick(
                            DialogInterface dialog,
                            int which) {
                	
                }})
		.setPositiveButton(R.string.confirm,
	        		new DialogInterface.OnClickListener() {
	                    public void onClick(
	                            DialogInterface dialog,
	                            int whichButton) {
	                    	
	                    	deletePaper(termId);
	                    	// Set even when deletePaper's database call reports failure.
	                    	isCleareAll = true;
	                    	
	                    }
	                }).show();
	}
	/**
	 * A null termId passes straight through to deletePaperHistory. The list is reloaded only when
	 * the call returns true.
	 */
	private void deletePaper(String termId){
		NewsDbAdapter adapter = new NewsDbAdapter(getBaseContext());
		if(adapter.deletePaperHistory(subId, termId))
		initList(getPaperHistory(subId));
	}
	private void updateAllReadState(){
		
		// Here adapter is still the list adapter field, so an empty list returns before any
		// database work.
		if(adapter.getCount()==0)
			return;
		NewsDbAdapter adapter = new NewsDbAdapter(getBaseContext());
		// A null termId applies the read state to every entry of subId.
		if(adapter.updatePaperHistoryReaderState(subId, null))
			initList(getPaperHistory(subId));
	}
	/**
	 * The result is set on each key press while the flag is set, before super handles Back and
	 * finishes, so the caller receives it.
	 */
	public boolean onKeyDown(int keyCode,KeyEvent event){
		if(isCleareAll){
			Intent intent = new Intent();
			intent.putExtra(TYPE_DEL_ALL, TYPE_DEL_ALL);
			setResult(Activity.RESULT_OK, intent);
		}
		return super.onKeyDown(keyCode, event);
	}
}
