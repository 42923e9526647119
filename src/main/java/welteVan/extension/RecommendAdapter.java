/*
 * Binds recommended games, each held as a string-keyed map, to list rows inflated from a layout
 * looked up by name. getView reuses recycled rows through a ViewHolder kept in the row's tag. It
 * fills text and icon from the map, then sets the button label and the visibility of progress and
 * speed from the map's download_status. The public games list is filled and changed by its owner,
 * which must call notifyDataSetChanged afterwards.
 */
package welteVan.extension;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import welteVan.server.ApkUtils;

import java.util.List;
import java.util.Map;

public class RecommendAdapter extends BaseAdapter{  
    private LayoutInflater inflater;
    private Context context;
	/**
	 * Each map must hold the keys getView reads, including "gackage_size" spelled exactly as the
	 * code that fills the list writes it.
	 */
	public List<Map<String,Object>> games;  
  
    /**
     * Caches a row's child views so a recycled row skips the findViewById lookups.
     */
    private class ViewHolder{  
        ImageView iconView;
        TextView nameView;
        TextView descView;
        TextView sizeView;
        ProgressBar progressBar;
        TextView speedView;
        Button downloadButton;
    }  
  
    public RecommendAdapter(Context context, List<Map<String,Object>> games){  
        this.context = context;
    	inflater = LayoutInflater.from(context);
		this.games = games;
    }  
  
    @Override  
    public int getCount() {   
        // A null list counts as empty instead of failing.
        if(games != null)  
        return games.size();  
        return 0;  
    }  
  
    @Override  
    public Object getItem(int position) {   
    	return games.get(position);
    }  
  
    @Override  
    public long getItemId(int position) {   
    	return position;
    }  
  
    @Override  
    public View getView(int position, View convertView, ViewGroup parent) {   
        ViewHolder holder;   
        // Inflation and lookups happen only when ListView has no recycled row to hand back;
        // otherwise the holder comes back from the tag set below.
        if(convertView == null){
            holder = new ViewHolder();   
            convertView = inflater.inflate(ResourceUtils.getLayoutId(context, "smspayrecommondcell"), null);
            holder.iconView = (ImageView)convertView.findViewById(ResourceUtils.getViewId(context, "recommondicon"));
            holder.nameView = (TextView)convertView.findViewById(ResourceUtils.getViewId(context, "game_name"));
            holder.descView = (TextView)convertView.findViewById(ResourceUtils.getViewId(context, "game_desc"));
            holder.sizeView = (TextView)convertView.findViewById(ResourceUtils.getViewId(context, "apk_file_size"));
            holder.progressBar = (ProgressBar)convertView.findViewById(ResourceUtils.getViewId(context, "downloadProgressBar"));
            holder.progressBar.setTag(position);
            holder.speedView = (TextView)convertView.findViewById(ResourceUtils.getViewId(context, "download_speed"));
            holder.downloadButton = (Button)convertView.findViewById(ResourceUtils.getViewId(context, "download_btn"));
            convertView.setTag(holder);   
        } else{   
            holder = (ViewHolder)convertView.getTag();   
        }
      
        Map<String,Object> item = (Map<String,Object>) getItem(position);
        holder.nameView.setText((String)item.get("game_name"));
        holder.descView.setText((String)item.get("game_desc"));
        // Shows the name for the Integer game_type, then " | ", then the size value, all as one
        // string.
        holder.sizeView.setText(ApkUtils.getGameTypeName((Integer)item.get("game_type")) + " | " + item.get("gackage_size"));
        // icon stays null until the image has loaded, and a null bitmap leaves the ImageView
        // empty.
        holder.iconView.setImageBitmap((Bitmap)item.get("icon"));
        
        // Reference comparison works because each enum constant is one instance; the four states
        // give the labels download, downloading, install and open, and only downloading shows
        // progress and speed.
        if(item.get("download_status") == DownloadStatus.DOWNLOAD_NONE){
        	holder.downloadButton.setText("下载");
            holder.progressBar.setVisibility(View.INVISIBLE);
            holder.speedView.setVisibility(View.INVISIBLE);
        } else if(item.get("download_status") == DownloadStatus.DOWNLOAD_STARTED){
	        holder.downloadButton.setText("下载中");
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.speedView.setVisibility(View.VISIBLE);
            // download_progress must be an Integer in this state or unboxing throws; the click
            // handler stores 0 when a download starts.
            holder.progressBar.setProgress((Integer)item.get("download_progress"));
            holder.speedView.setText((String)item.get("download_speed"));
        }  else if(item.get("download_status") == DownloadStatus.DOWNLOAD_FINISHED){
        	holder.downloadButton.setText("安装");
            holder.progressBar.setVisibility(View.INVISIBLE);
            holder.speedView.setVisibility(View.INVISIBLE);
        }  else if(item.get("download_status") == DownloadStatus.DOWNLOAD_INSTALLED) {
        	holder.downloadButton.setText("打开");
            holder.progressBar.setVisibility(View.INVISIBLE);
            holder.speedView.setVisibility(View.INVISIBLE);
        }
        return convertView;   
    } 
}
