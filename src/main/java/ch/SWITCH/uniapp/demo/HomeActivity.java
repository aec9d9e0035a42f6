/*
 * Shows the user's stored attributes and a timetable fetched from the API, and offers a logout
 * menu item. onCreate fills the attribute table synchronously from AAIAttributeStorage, then
 * starts GetTimetableTask. That task calls the API off the UI thread and adds one row per entry in
 * onPostExecute. Both tables reuse the keyvaluerow layout, with the key and value views holding
 * the name or time and the value or description. Choosing logout runs LogoutTask with this
 * activity as its context.
 */
package ch.SWITCH.uniapp.demo;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import ch.SWITCH.uniapp.AAIAttributeStorage;
import ch.SWITCH.uniapp.AAILoginActivity;
import ch.SWITCH.uniapp.ApiCallTask;
import ch.SWITCH.uniapp.JSend;
import ch.SWITCH.uniapp.LogoutTask;
import ch.SWITCH.uniapp.R;
import ch.SWITCH.uniapp.TokenExpiredException;
import ch.SWITCH.uniapp.Util;

import com.google.gson.internal.StringMap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class HomeActivity extends Activity {
	public String LOG_TAG = HomeActivity.class.getSimpleName(); 
	
	/**
	 * Names over 20 characters keep their first 5 and last 12 characters around "...", giving
	 * exactly 20. A 30-character name becomes characters 0 to 4, "...", then characters 18 to 29.
	 * Names of 20 or fewer characters are returned unchanged.
	 */
	private String truncateAttributeName(String attrName) {
		if (attrName.length() > 20) {
			attrName = attrName.substring(0, 5) + "..." + attrName.substring(attrName.length() - 12, attrName.length());	
		}
		
		return attrName;
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        
        TableLayout vgAttributes = (TableLayout) this.findViewById(R.id.table_attributes);
        Map<String,?> attributes = new AAIAttributeStorage(this).getAll();
        
        for (String key : attributes.keySet()) {
        	// Passing the table as parent with attachToRoot false applies its layout parameters
        	// without adding the row, which addView does below.
        	ViewGroup vRow = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.keyvaluerow, vgAttributes, false);
			TextView vKey = (TextView) vRow.findViewById(R.id.key);
			TextView vValue = (TextView) vRow.findViewById(R.id.value);
			
			vKey.setText(truncateAttributeName(key));
			// Each stored value is cast to String, so a value of another type throws
			// ClassCastException.
			vValue.setText((String) attributes.get(key));
			
			vgAttributes.addView(vRow);
        }
        
        TableLayout vgTimetable = (TableLayout) this.findViewById(R.id.table_time);
        // Runs with no arguments; the access token is read inside doInBackground.
        new GetTimetableTask(vgTimetable).execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_home, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
      switch (item.getItemId()) {
      case R.id.menu_logout:
    	  new LogoutTask(this).execute();
        break;
      }
      // The logout case falls through to the superclass, whose result is returned.
      return super.onOptionsItemSelected(item);
    }
    
    private class GetTimetableTask extends ApiCallTask {
    	protected TableLayout timetable;
    	
    	protected GetTimetableTask(TableLayout t) {
    		timetable = t;
    	}

		@Override
		protected JSend doInBackground(String... args) {
			Log.d(HomeActivity.this.LOG_TAG, "requesting timetable");
			JSend jsend;
			
			try {
				// the timetable resource sits at the API's host, outside the API's path
				Uri apiUri = Util.getApiUriBuilder(HomeActivity.this)
							   .path("mobile-proxy-resource/api.php")
							   .appendQueryParameter("access_token", AAILoginActivity.getAccessToken(HomeActivity.this))
					 		   .build();
			
				jsend = this.apiCallJSend(apiUri.toString());
			} catch (TokenExpiredException tee) {
				// An expired token becomes a FAIL result, so onPostExecute shows the error toast
				// instead of making the request.
				jsend = new JSend()
							.setStatus(JSend.FAIL)
							.setMessage("Access Token expired");
			}
			
			return jsend;
		}
		
		@Override
		protected void onPostExecute(JSend result) {
			// On success the data must be a list of string maps, each holding "time" and
			// "description" keys. A missing key makes toString throw.
			if (result.getStatus().equals(JSend.SUCCESS)) {
				@SuppressWarnings("unchecked")
				ArrayList<StringMap> data = (ArrayList<StringMap>) result.getData();
				Iterator<StringMap> i = data.iterator();
			
				while (i.hasNext()) {
					StringMap row = i.next();
				
					// Rows are inflated with the application context, not the activity.
					ViewGroup vRow = (ViewGroup) LayoutInflater.from(HomeActivity.this.getApplicationContext()).inflate(R.layout.keyvaluerow, timetable, false);
				
					TextView vTime = (TextView) vRow.findViewById(R.id.key);
					TextView vDescription = (TextView) vRow.findViewById(R.id.value);
				
					vTime.setText(row.get("time").toString());
					vDescription.setText(row.get("description").toString());
				
					timetable.addView(vRow);
				}
			} else {
				Log.e(HomeActivity.this.LOG_TAG, "error retrieving timetable: " + result.getMessage());
				// The message from the result goes only to the log; the user sees a generic toast.
				Toast.makeText(getApplicationContext(), "Error retrieving timetable", Toast.LENGTH_SHORT).show();
			}
			
			super.onPostExecute(result);
		}
    	
		
    }
}
