/*
 * Full-screen horizontal gallery of the photos and videos in one chat. The adapter loads matching
 * notes once, in sent-time order, and records the position of the note given in the "noteId" extra
 * as mIndex. onCreate scrolls to that position. The scroll listener recomputes mIndex from the
 * scroll offset, and updateTitle reads mIndex to show that item's sent time in the title. When a
 * fling starts settling, the list snaps to the nearest whole item. Tapping an item opens the
 * stored file in an external viewer.
 */
package com.misatix.android.billionairapp;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.net.URLConnection;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Objects;

public class GalleryActivity extends AppCompatActivity {

    private long mNoteId;
    private String mChatWith;

	class MyViewHolder extends RecyclerView.ViewHolder {
	    ImageView  mainImage;
	    ImageView  playOverlay;

		MyViewHolder(View view) {
	        super(view);
			mainImage = view.findViewById(R.id.mainImage);
			playOverlay = view.findViewById(R.id.playOverlay);
	    }
	    
	}

	class MediaAdapter extends RecyclerView.Adapter<MyViewHolder> {

	    /**
	     * Filled once in the constructor and never reloaded, so notes added later do not appear.
	     */
	    ArrayList<DataAdapter.BotherMeNoteInfo> media = new ArrayList<>();
	    /**
	     * The adapter position of the current item. It stays 0 if the requested note is not among
	     * the results.
	     */
	    public int mIndex = 0;

	    public MediaAdapter() {
			DataAdapter dataAdapter = new DataAdapter();
	        dataAdapter.open(true);
	        // Matches groups that begin with the escaped chat name and whose type shares at least
	        // one bit with 10, ordered by sentTime. The outer class's mChatWith and mNoteId must
	        // be set before the adapter is built.
	        Cursor c2 = dataAdapter.fetchAllBotherMeNotes("msgGroup LIKE "+DatabaseUtils.sqlEscapeString(mChatWith+"%")+" AND + (type & 10)>0", "sentTime");
	        if (c2 != null) {
	        	if (c2.moveToFirst()) {
	        	    while (!c2.isAfterLast()) {
                		DataAdapter.BotherMeNoteInfo pix = DataAdapter.createBotherMeNoteInfoFromCursor(c2);
                		if (pix.getId() == mNoteId)
                			mIndex = media.size();
	        	    	media.add(pix);
	        	    	c2.moveToNext();
	        	    }
	        	}
	        	c2.close();
	        }
	        dataAdapter.close();
	    }

	    @NonNull
		@Override
	    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
	        View itemView = LayoutInflater.from(parent.getContext())
	                .inflate(R.layout.gallery_item, parent, false);
	        return new MyViewHolder(itemView);
	    }

		@Override
	    public void onBindViewHolder(@NonNull final MyViewHolder holder, int position) {
	        DataAdapter.BotherMeNoteInfo pix = media.get(position);

            // Videos show the play overlay over their preview image. Photos hide it with GONE, so
            // it takes no space.
            holder.playOverlay.setVisibility(pix.hasVideo() ? View.VISIBLE : View.GONE);
			final DataAdapter dataAdapter = new DataAdapter();

			Bitmap imgBitmap = null;
			// Videos are drawn from their preview file and photos from the photo file. decodeFile
			// yields null for a missing or unreadable file, which leaves the image empty.
			File note_file = dataAdapter.getFileStreamPath(pix.hasVideo() ? DataAdapter.getPreviewFileName(pix.getId()) : DataAdapter.getPhotoFileName(pix.getId()));
    		imgBitmap = BitmapFactory.decodeFile(note_file.getAbsolutePath());
			holder.mainImage.setImageBitmap(imgBitmap);
	        holder.mainImage.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View view) {
        			// The position is read at tap time, because a recycled holder may now show a
        			// different item than the one it was bound with.
        			DataAdapter.BotherMeNoteInfo pix = media.get(holder.getBindingAdapterPosition());
        			// The photo file name is used for both kinds; only the MIME type guessed below
        			// differs.
        			File note_file = dataAdapter.getFileStreamPath(DataAdapter.getPhotoFileName(pix.getId()));
        			if (pix.hasVideo()) {
	                    Intent myIntent = new Intent(Intent.ACTION_VIEW);
	                    try {
	                		if (Build.VERSION.SDK_INT >= 23) {
		                		// On API 23 and later the file is shared through the app's
		                		// FileProvider with a one-time read grant. Older versions pass a
		                		// plain file Uri.
		                		Uri uri = FileProvider.getUriForFile(getApplicationContext(), getPackageName()+".fileprovider", note_file);
		                	    myIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		                	    myIntent.setDataAndType(uri,
		                	    		URLConnection.guessContentTypeFromName(note_file.getName().replace(".dat", ".mov")));
	                		} else {
	                    		myIntent.setDataAndType(Uri.fromFile(note_file), 
	                    				URLConnection.guessContentTypeFromName(note_file.getName().replace(".dat", ".mov")));
	                		}
	                // The intent is started only if some activity resolves it.
	                ActivityInfo resinfo = myIntent.resolveActivityInfo(getPackageManager(), 0);
	                if (resinfo != null)
	                    startActivity(myIntent);
	                    } catch (Exception e) {
	                    	// nothing can show this file; ignore
	                    }
        			} else {
	                    Intent myIntent = new Intent(Intent.ACTION_VIEW);
	                    try {
	                		if (Build.VERSION.SDK_INT >= 23) {
		                		Uri uri = FileProvider.getUriForFile(getApplicationContext(), getPackageName()+".fileprovider", note_file);
		                	    myIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		                	    myIntent.setDataAndType(uri,
		                	    		URLConnection.guessContentTypeFromName(note_file.getName().replace(".dat", ".gif")));
	                		} else {
	                    		myIntent.setDataAndType(Uri.fromFile(note_file), 
	                    				URLConnection.guessContentTypeFromName(note_file.getName().replace(".dat", ".gif")));
	                		}
	                ActivityInfo resinfo = myIntent.resolveActivityInfo(getPackageManager(), 0);
	                if (resinfo != null)
	                    startActivity(myIntent);
	                    } catch (Exception e) {
	                    	// nothing can show this file; ignore
	                    }
        			}
	            }
	        });
	    }

	    @Override
	    public int getItemCount() {
	        return media.size();
	    }
	}

    /**
     * Adds a fixed right-hand gap after every item except the last, so no trailing space follows
     * the final item.
     */
    public class HorizontalSpaceItemDecoration extends RecyclerView.ItemDecoration {
        private final int horizontalSpace;

        public HorizontalSpaceItemDecoration(int horizontalSpace) {
            this.horizontalSpace = horizontalSpace;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            // With the value 10 used in onCreate and 5 items, positions 0 to 3 get a right offset
            // of 10 and position 4 gets none.
            if (parent.getChildAdapterPosition(view) != parent.getAdapter().getItemCount() - 1)
            	outRect.right = horizontalSpace;
        }
    }
	
	/**
	 * Sets the title from the sent time of the item at mIndex, measured against local time
	 * corrected by App.mDiffNosServerTimeVsLocalTime.
	 */
	public void updateTitle() {
		//get sent timestamp of current media
        final RecyclerView recyclerView = findViewById(R.id.recyclerView);
		MediaAdapter mediaAdapter = (MediaAdapter)recyclerView.getAdapter();
		DataAdapter.BotherMeNoteInfo pix = mediaAdapter.media.get(mediaAdapter.mIndex);
		// Seconds, to compare with nowTime. The Date below keeps milliseconds.
		long tm = pix.getSentTime() / 1000L;
	    long nowTime = System.currentTimeMillis()/1000 + App.mDiffNosServerTimeVsLocalTime;
	    Date date = new Date(pix.getSentTime());
		String todayDateString = DateFormat.getDateFormat(this).format(new Date(nowTime * 1000));
		String theDayDateString = DateFormat.getDateFormat(this).format(date);
		String strDate;
    	// Under 60 seconds shows "just now". A message sent today shows only HH:mm. Older ones
    	// show the date, a comma, then HH:mm.
    	if (nowTime - tm < 60)
    		strDate = getString(R.string.justNow);
    	else {
    		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", getResources().getConfiguration().locale);
    		if (todayDateString.equals(theDayDateString))
    			strDate = sdf.format(date);
    		else
    			strDate = theDayDateString+", "+sdf.format(date);
    	}            	
		setTitle(strDate);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mChatWith = getIntent().getStringExtra("chatWith");
		mNoteId = getIntent().getLongExtra("noteId", 0);
		setContentView(R.layout.gallery);
		ActionBar supportActionBar = getSupportActionBar();
		Objects.requireNonNull(supportActionBar).setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

        final RecyclerView recyclerView = findViewById(R.id.recyclerView);
        MediaAdapter mediaAdapter = new MediaAdapter();
        recyclerView.setAdapter(mediaAdapter);
        // 10 pixels between items.
        recyclerView.addItemDecoration(new HorizontalSpaceItemDecoration(10));
        // Scrolls to the requested note before the first title is set, so the title matches it.
        recyclerView.scrollToPosition(mediaAdapter.mIndex);
        updateTitle();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
        	
        	// Ensures only one snap is issued per fling; reset when scrolling stops.
        	boolean jumpingToNext = false;
        	
        	@Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView,dx, dy);
            	int offset = recyclerView.computeHorizontalScrollOffset();
            	int extent = recyclerView.getWidth();
            	int index;
            	// The current item is the nearest whole page. With width 1000 and offset 2600,
            	// 2600 % 1000 = 600 is at least 500, so the index is 3.
            	if (offset % extent < extent/2)
                	index = offset/extent;//no next
            	else
                	index = offset/extent+1;//next
            	// Skips the title update while the same item stays current.
            	if (index == mediaAdapter.mIndex) return;
            	mediaAdapter.mIndex = index;
            	updateTitle();
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            	int offset = recyclerView.computeHorizontalScrollOffset();
            	int extent = recyclerView.getWidth();
                // On entering the settling state, snaps once to the item chosen by the same
                // half-width rule as onScrolled.
                if (newState == RecyclerView.SCROLL_STATE_SETTLING && !jumpingToNext) {
                	jumpingToNext = true;
                	if (offset % extent < extent/2)
                		recyclerView.smoothScrollToPosition(offset/extent);//no next
                	else
                		recyclerView.smoothScrollToPosition(offset/extent+1);//next
                } else if (newState == RecyclerView.SCROLL_STATE_IDLE)
                	jumpingToNext = false;
            }
        });
	}

	@Override
    protected void onStart() {
        super.onStart();
        App.setCurrentActivity(this);
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	int repeatCount = event.getRepeatCount();
    	boolean handled = false;
    	
    	// Back on its first press (not an auto-repeat) closes the gallery and consumes the key.
    	if (keyCode == KeyEvent.KEYCODE_BACK && repeatCount == 0) {
    		finish();
    		handled = true;
    	}
    	return handled || super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
        // The action bar's home/up button just closes the gallery.
        case android.R.id.home:
            finish();
            return true;
	    default:
	    	return super.onOptionsItemSelected(item);
	    }
	}
}
