/*
 * Shows one accommodation on a map and lets the user phone it. onCreate reads the name, phone,
 * latitude and longitude that Alojamientos stored in "MyPreferences", then asks the map fragment
 * for its map. onMapReady places a titled marker at the stored coordinates and zooms to it. The
 * call button checks the CALL_PHONE permission: it explains and then requests it, requests it
 * directly, or dials when already granted. The preference values are read before getMapAsync is
 * called, so they are set before onMapReady uses them.
 */
package com.obretro.caminosantiago;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class AlojamientosDetalles extends Activity implements OnMapReadyCallback {
	
	private GoogleMap myMap;
    private Context context = null;
    MapFragment myMapFragment;    
    FragmentManager myFragmentManager;
    SharedPreferences preferences;
    SharedPreferences.Editor editor;
    final int RQS_GooglePlayServices = 1;
    
    /**
     * Kept as the strings that were stored; lat and lon are only parsed in onMapReady.
     */
    String telefono;
    String nombre;
    String lat;
    String lon;
    
    

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    setContentView(R.layout.alojamientos_detalles );
	    
	    context = getApplicationContext();
		preferences = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
		nombre = preferences.getString("NOMBRE_ALOJAMIENTO", null);
		telefono = preferences.getString("TELEFONO_ALOJAMIENTO", null);
		lat = preferences.getString("LAT_ALOJAMIENTO", null);
		lon = preferences.getString("LON_ALOJAMIENTO", null);
		
		ImageView logo = (ImageView) findViewById(R.id.logo);
		ImageButton b_llamar = (ImageButton) findViewById(R.id.b_llamar);
		
		DisplayMetrics metrics = new DisplayMetrics();			
		getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int width = metrics.widthPixels;
		// Logo width is two thirds of the screen width, the same sizing as the list screen.
		logo.getLayoutParams().width = (int) (width/1.5);
		
		MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
		// onMapReady is called later, on the main thread, once the map can be used.
		mapFragment.getMapAsync(AlojamientosDetalles.this);
        
    		        		    
    	b_llamar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.e("CLICK", "SI");
												
					// CALL_PHONE is a runtime permission, so it is checked on every tap rather
					// than once.
					if(ContextCompat.checkSelfPermission(AlojamientosDetalles.this,
		                    Manifest.permission.CALL_PHONE)
		                    != PackageManager.PERMISSION_GRANTED) {
		  
		                //When permission is not granted by user, show them message why this permission is needed.
		                if (ActivityCompat.shouldShowRequestPermissionRationale(AlojamientosDetalles.this,
		                        Manifest.permission.CALL_PHONE)) {
		                    showExplanation("AVISO", "Necesitamos su permiso para realizar la llamada",
		                            Manifest.permission.CALL_PHONE, 1);
		                  
		                    //Otherwise, ask for permission
		                } else {
		                    // Request code 1. This class does not handle the permission result, so
		                    // after granting, the call happens on the next tap.
		                    requestPermission(Manifest.permission.CALL_PHONE, 1);
		                }
		            } else {
		                //do phone call
		            	
		            	Intent callIntent = new Intent(Intent.ACTION_CALL);
						// ACTION_CALL places the call directly to the "tel:" URI built from the
						// stored number, without a dialer step.
						callIntent.setData(Uri.parse("tel:" + telefono));
						startActivity(callIntent);
						
		            }
			}
		});        
				        
	}
	
	/**
	 * Builds a titled message dialog whose OK button requests the given permission with the given
	 * code. Dismissing it any other way requests nothing.
	 */
	private void showExplanation(String title,
            String message,
            final String permission,
            final int permissionRequestCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        requestPermission(permission, permissionRequestCode);
                    }
                });
        builder.create().show();
    }
	
	private void requestPermission(String permissionName, int permissionRequestCode) {
	    // The system shows its own prompt asynchronously; this call returns at once.
	    ActivityCompat.requestPermissions(this,
	            new String[]{permissionName}, permissionRequestCode);
	}

	@Override
	public void onMapReady(GoogleMap map) {
		this.myMap = map;

		// the map only exists once it is ready, so location and map type are set here
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			myMap.setMyLocationEnabled(true);
			myMap.setMapType(GoogleMap.MAP_TYPE_HYBRID );
		}
				
		// lat and lon must be numeric text: Float.parseFloat throws on null or non-numeric input.
		float latitude =Float.parseFloat(lat);
        float longitude = Float.parseFloat(lon);        
        
        myMap.addMarker(new MarkerOptions().position(new LatLng(latitude, longitude)).title(nombre));
        
        LatLng mapCenter = new LatLng(latitude, longitude);
        
        // Zoom 16 frames the surrounding streets; animateCamera moves there gradually rather than
        // jumping.
        CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(mapCenter).zoom(16).build());
        myMap.animateCamera(cameraUpdate);	
		        
	}
}
