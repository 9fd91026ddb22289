/*
 * Shows one shop's vouchers as a list. A footer below the list holds the shop's image and its HTML
 * content, and each row lets the user open the voucher's link after a short notice. newInstance
 * stores the shop id and name as arguments. onCreateView reads them to load the shop and its
 * vouchers through MainActivity's DAOs. ArrAdapter draws each row from gutscheinList, and each
 * row's redeem button passes its voucher to einloesen, which shows a dialog and opens the link
 * after a delay.
 */
package com.dalvenex.dealbunny.android.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvenex.dealbunny.android.MainActivity;
import com.dalvenex.dealbunny.android.R;
import com.dalvenex.dealbunny.android.database.GutscheinGutschein;
import com.dalvenex.dealbunny.android.database.GutscheinGutscheinDao;
import com.dalvenex.dealbunny.android.database.GutscheinShop;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * A deprecated class to view a shop with all offers.
 */

@Deprecated
public class ShopFragment extends Fragment
{
    /**
     * Starts empty and is replaced in onCreateView by the query result; ArrAdapter reads it for
     * both the row count and the rows.
     */
    private List<GutscheinGutschein> gutscheinList=new ArrayList<GutscheinGutschein>();
	private ArrAdapter mAdapter;
	private ListView listView;
	private GutscheinShop shop;
	private Long shopId;
	private String shopName;
	private Intent browserIntent;
	/**
	 * Holds the most recent notice dialog so the delayed Runnable in einloesen can check and
	 * dismiss it.
	 */
	private Dialog dialog_tmp;
	private TextView no_gutschein;
	/**
	 * Arguments survive the fragment being recreated while fields do not, so onCreateView reads
	 * the id and name from here. A null shop_id throws when it is unboxed for putLong.
	 */
	public static  final ShopFragment newInstance(Long shop_id, String shop_name)
	  {
	    ShopFragment f = new ShopFragment();

	    Bundle bundle = new Bundle(2);
	    
	    bundle.putLong("SHOPID", shop_id);
	    bundle.putString("SHOPNAME", shop_name);

	    f.setArguments(bundle);
	    return f;
	  }
	
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_shop, container, false);
		
		shopId=getArguments().getLong("SHOPID");
		shopName=getArguments().getString("SHOPNAME");
		
		listView=(ListView)view.findViewById(R.id.shop_listView);
		no_gutschein=(TextView)view.findViewById(R.id.shop_no_gutschein);
		// The shop is used below for its image and content, so the id has to match a stored shop.
		shop= MainActivity.shopDao.load(shopId);
		// Vouchers with this shop id, sorted by name ascending. An empty result shows the
		// no-voucher text, but the list and footer are still set up.
		gutscheinList=MainActivity.gutscheinDao.queryBuilder().where(GutscheinGutscheinDao.Properties.ShopId.eq(shopId)).orderAsc(GutscheinGutscheinDao.Properties.Name).build().list();
		if(gutscheinList.size()<=0)
			no_gutschein.setVisibility(View.VISIBLE);
		mAdapter=new ArrAdapter();
		listView.setAdapter(mAdapter);
		View footerView = getActivity().getLayoutInflater().inflate(R.layout.footer, null);
		ImageView imageview=(ImageView)footerView.findViewById(R.id.footer_img);
		WebView webview=(WebView)footerView.findViewById(R.id.footer_wv);
		
		// An empty image string falls back to the grey drawable, which also shows while loading
		// and on error.
		if(shop.getGrafik().equals(""))
			Picasso.with(getActivity()).load(R.drawable.dummy_grey).placeholder(R.drawable.dummy_grey).error(R.drawable.dummy_grey).into(imageview);
		else
			Picasso.with(getActivity()).load(shop.getGrafik()).placeholder(R.drawable.dummy_grey).error(R.drawable.dummy_grey).into(imageview);
		// Links tapped in the footer open in an external app through ACTION_VIEW; returning true
		// keeps the WebView from loading them itself.
		webview.setWebViewClient(new WebViewClient(){
		    @Override
		    public boolean shouldOverrideUrlLoading(WebView view, String url) 
		    {   
		    	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		        startActivity(intent);
		        return true;
		    }
		});
		webview.getSettings().setBuiltInZoomControls(false);
		webview.getSettings().setSupportZoom(false);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setUseWideViewPort(true);
		webview.getSettings().setLoadWithOverviewMode(true);
		
		// The footer HTML is the first settings row's template, with its CSS put in at #post_css#
		// and the shop content at #post_content#. With no settings row, the WebView loads nothing.
		if(MainActivity.settingsDao.count()>0)
		{
			String style=MainActivity.settingsDao.loadAll().get(0).getDetails_css();

			webview.loadDataWithBaseURL("fake://foo.bar", MainActivity.settingsDao.loadAll().get(0).getDetail_html().replace("#post_css#",style).replace("#post_content#",shop.getContent()), "text/html", "UTF-8", null);
		}
		listView.addFooterView(footerView);



		return view;
	}
	
	
	 @Override
	    public void onResume() 
	 {
		    super.onResume();
		    // Puts the shop name in the shared action bar title.
		    MainActivity.action_title.setText(shopName);
		    
	    }
	    @Override
	    public void onPause()
	    {
	    	 super.onPause();
	    }
	    
		/**
		 * Rows come straight from gutscheinList by position; getItem and getItemId return the
		 * position itself rather than a voucher.
		 */
		public class ArrAdapter extends BaseAdapter{

	        public ArrAdapter(){
	            
	        }

	        @Override
	        public int getCount() {
	            return gutscheinList.size();
	        }

	        @Override
	        public Object getItem(int position) {
	            return position;
	        }

	        @Override
	        public long getItemId(int position) {
	            return position;
	        }

	        @Override
	        public View getView(int position, View convertView, ViewGroup parent) {
	            getItemViewType(position);
	             // A recycled row is reused as it is. Every view below is set again, including
	             // both visibility states of the minimum order value, so nothing carries over from
	             // the previous voucher.
	             if(convertView==null){
	            	 convertView =getActivity().getLayoutInflater().inflate(R.layout.shop_gutschein_entry, null);
	            	 
	            }
	             final GutscheinGutschein gutschein=gutscheinList.get(position);
	             ImageView image=(ImageView)convertView.findViewById(R.id.shop_gutschein_entry_image);
	              TextView name=(TextView)convertView.findViewById(R.id.shop_gutschein_entry_title);
	              TextView content=(TextView)convertView.findViewById(R.id.shop_gutschein_entry_description);
	              TextView mhd=(TextView)convertView.findViewById(R.id.shop_gutschein_entry_mhd);
	              TextView mbw=(TextView)convertView.findViewById(R.id.shop_gutschein_entry_mbw);
	              TextView mbw_tmp=(TextView)convertView.findViewById(R.id.shop_gutschein_entry_mbw_tmp);
	              Button einloesen=(Button)convertView.findViewById(R.id.shop_gutschein_entry_einloesen);
	              // Every row shows the shop's image rather than one per voucher.
	              if(shop.getGrafik().equals(""))
	      			Picasso.with(getActivity()).load(R.drawable.dummy_grey).placeholder(R.drawable.dummy_grey).error(R.drawable.dummy_grey).into(image);
	              else
	              Picasso.with(getActivity()).load(shop.getGrafik()).placeholder(R.drawable.dummy_grey).error(R.drawable.dummy_grey).into(image);
	              name.setText(gutschein.getName());
	              content.setText(gutschein.getBeschreibung());
	              mhd.setText(gutschein.getEnde());
	              try
	              {
		              // The minimum order value is shown only when it parses above zero. "0" or
		              // "0.00" hides both views, as does a value that fails to parse.
		              if(Double.parseDouble(gutschein.getMindestBestellwert())>0)
		            	{
		            	  mbw.setVisibility(View.VISIBLE);
		            	  mbw_tmp.setVisibility(View.VISIBLE);
		              	  mbw.setText(getString(R.string.value_with_currency, gutschein.getMindestBestellwert()));
		              	}
		              else
		            	{
		            	  mbw.setVisibility(View.GONE);
		            	  mbw_tmp.setVisibility(View.GONE);
		            	}
	              }
	              catch(Exception e){
	            	  // Also reached for a null value, because parseDouble throws
	            	  // NullPointerException on null.
	            	  mbw.setVisibility(View.GONE);
	            	  mbw_tmp.setVisibility(View.GONE);
	              };

	              
	              // The click reads the position back from this tag, so the button opens the
	              // voucher of the row it currently shows, even after the view is recycled.
	              einloesen.setTag(position);
	              einloesen.setOnClickListener(new View.OnClickListener() {

		            	 
		                @Override
		                public void onClick(View v) {
		                	int posi=(Integer)v.getTag();
		                	GutscheinGutschein clickedGutschein=gutscheinList.get(posi);
		                	einloesen(clickedGutschein);                                          
		                }
		            });

	            return convertView;
	        }

	    }
	    
	    /**
	     * Shows a notice naming the voucher and its shop. After 2000 ms it opens the voucher link
	     * and dismisses the dialog, unless the notice was cancelled or the screen has gone. The dialog and intent are kept in fields so the delayed
	     * Runnable can reach them.
	     */
	    public void einloesen(GutscheinGutschein gutschein)
	    {
	    	
	    	Dialog dialog = new Dialog(getActivity());
	    	 dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    	 dialog.setContentView(R.layout.einloesen_dialog);
	    	 dialog_tmp=dialog;
	    	 Drawable drawable = new ColorDrawable(getActivity().getResources().getColor(R.color.red)); 
	    	 
	    	    // Alpha 170 out of 255 makes the red background partly see-through.
	    	    drawable.setAlpha(170); 
	       
	    	    dialog.getWindow().setBackgroundDrawable(drawable);
	    	    TextView title=(TextView)dialog.findViewById(R.id.dialog_title);
	    	    TextView content=(TextView)dialog.findViewById(R.id.dialog_content);
	    	    title.setText(gutschein.getName());
	    	    content.setText("Du wirst in wenigen Sekunden zu "+ gutschein.getGutscheinShop().getName()+ " weitergeleitet.\nSofern ein Gutscheincode erforderlich ist, wird dieser angezeigt und du kannst ihn kopieren..");
	    	  
	    	    browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(gutschein.getLink()));
	    	    // The Handler is bound to the calling thread's looper, so when einloesen is called
	    	    // from a click, the Runnable runs on the UI thread.
	    	    Handler handler = new Handler(); 
	    	    handler.postDelayed(new Runnable() { 
	    	         public void run() { 
	    	        	 // Nothing opens once the notice was cancelled or the screen has gone.
	    	        	 if (dialog_tmp.isShowing() && isAdded()) {
	    	        		 startActivity(browserIntent);
	    	        		 dialog_tmp.dismiss();
	    	        	 }
	    	         } 
	    	    }, 2000);
	        dialog.show();
	    }

		
	
	
}
