/*
 * Binds a list of Funny records to list_item rows, each showing its question, an answer that is
 * either shown or hidden behind a placeholder, and a favourite icon. The constructor reads the
 * "show_answer" preference once, so every row this adapter builds uses that value. Tapping a row
 * opens DetailActivity with the record id. Tapping the favourite area flips fav in memory, writes
 * it to the funny table of the database file at AppConfig.dbfile, then swaps the icon. getCount
 * and getItem read the supplied list, not the ArrayAdapter's own storage.
 */
package com.leo.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.soldedex.zldbp.AppActivity;
import com.soldedex.zldbp.AppConfig;
import com.soldedex.zldbp.DetailActivity;
import com.soldedex.zldbp.R;
import com.leo.model.Funny;
import com.leo.util.Misc;

import java.util.ArrayList;

public class FunnyAdapter extends ArrayAdapter<Object> {
	private ArrayList<Funny> idioms;
	private Context context;
	private LayoutInflater inflater;
	/**
	 * Copied from the "show_answer" preference; when false, rows show the R.string.answer text
	 * until tapped.
	 */
	private boolean answer = false;
	
	/**
	 * The question is placed after an empty coloured font tag and a space, then rendered through
	 * Html.fromHtml.
	 */
	public static final String TEXT_FORMAT = "<font color='#476e94'></font> %s";
	

	
	public FunnyAdapter(Context context,ArrayList<Funny> idioms) 
	{
		// Only the layout goes to the superclass; the count and the items come from the overrides
		// below.
		super(context,R.layout.list_item);
		this.context = context;
	    this.idioms = idioms;
	    inflater = LayoutInflater.from(context);
	    answer = AppActivity.perferences.getBoolean("show_answer",false);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// position must be below idioms.size(), or get throws.
		final Funny data = idioms.get(position);
	    ViewHolder holder;

	    // A recycled row reuses the holder stored in its tag instead of looking its views up
	    // again.
	    if (convertView == null) 
	    {
	      convertView = inflater.inflate(R.layout.list_item, null);
	      holder = new ViewHolder();
	      holder.answer = (TextView) convertView.findViewById(R.id.answer);
	      holder.question = (TextView) convertView.findViewById(R.id.question);
	      holder.item = (LinearLayout) convertView.findViewById(R.id.item);
	      holder.fav = (ImageView) convertView.findViewById(R.id.img_fav);
	      holder.ll_fav = (LinearLayout) convertView.findViewById(R.id.ll_fav);
	      convertView.setTag(holder);
	    } else 
	    {
	      holder = (ViewHolder) convertView.getTag();
	    }
	    // AQuery is bound to this row, so the R.id lookups inside the listeners below resolve
	    // within the row that was clicked.
	    final AQuery aq  = new AQuery(convertView);
	    
		if(answer){
			holder.answer.setText(data.key);

		}
		else{
			//隐藏答案
		    holder.answer.setText(context.getString(R.string.answer));
		    // The reveal applies to this row only; when the row is rebound, it shows the
		    // placeholder again and gets a fresh listener for the new record.
		    aq.id(holder.answer).clicked(new View.OnClickListener()
			{

					@Override
					public void onClick(View v) {
						aq.id(R.id.answer).text(data.key);
					} 
	        }); 
		}
 
	    holder.question.setText(Html.fromHtml(String.format(TEXT_FORMAT,data.question)));
	    // Only fav == 1 shows the filled icon; any other value shows the blank one.
	    if(data.fav == 1)
	    	holder.fav.setImageResource(R.drawable.fav);
	    else
	    	holder.fav.setImageResource(R.drawable.fav_blank);
	    //跳转到item详情界面
		aq.id(holder.item).clicked(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				 Intent intent = new Intent(context,
						   DetailActivity.class);
				 intent.putExtra("id", data.id);
			    	 context.startActivity(intent);
			    	 ((Activity) context).overridePendingTransition(R.anim.in_rightleft, R.anim.out_rightleft);

			} 
        }); 
		aq.id(holder.ll_fav).clicked(new View.OnClickListener()
		{

			@Override
			public void onClick(View v) { 
				// The database is opened on each tap and closed right after the single update.
				SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(
						AppConfig.dbfile, null);
				int rsimg;
				if(data.fav == 0){
					data.fav = 1;
					rsimg = R.drawable.fav;
				}
				else
				{
					data.fav = 0;
					rsimg = R.drawable.fav_blank;
				}
				// For example, a record with fav 0 becomes 1 in memory, and "1" is written for its
				// id.
				db.execSQL("update funny set fav=? where id=?", new String[]{data.fav+"",data.id});
				db.close();
				Misc.showToast("操作成功!");
				// The icon is changed in place, without rebinding the list.
				aq.id(R.id.img_fav).image(rsimg);
			} 
        }); 
	     
	    return convertView;
	}

	static class ViewHolder
	{
		TextView answer;
		TextView question;
		LinearLayout item;
		LinearLayout ll_fav;
	    ImageView fav;
	 }
	
	@Override
	public int getCount() {
		return idioms.size();
	}

	@Override
	public Object getItem(int position) {
		return idioms.get(position);
	}

	

}
