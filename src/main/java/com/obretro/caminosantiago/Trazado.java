/*
 * Shows a hybrid map, downloads the KML route whose file name is stored under RUTA_JUEGO in shared
 * preferences, draws it as a layer and centres the camera on its first point. onCreate reads the
 * route name and asks the map fragment for its map. onMapReady keeps the map, sets the first view
 * when a location permission is held, and starts the download. The background task fetches the
 * bytes, and its onPostExecute builds the layer on the main thread and calls moveCameraToKml.
 */
package com.obretro.caminosantiago;

import android.Manifest;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.data.kml.KmlContainer;
import com.google.maps.android.data.kml.KmlLayer;
import com.google.maps.android.data.kml.KmlPlacemark;
import com.google.maps.android.data.kml.KmlPoint;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.xmlpull.v1.XmlPullParserException;

public class Trazado extends Activity implements OnMapReadyCallback{

    /**
     * Null until onMapReady runs. The download task and moveCameraToKml both draw on it.
     */
    private GoogleMap myMap;
    MapFragment myMapFragment;
    FragmentManager myFragmentManager;

    SharedPreferences preferences;
    SharedPreferences.Editor editor;
    /**
     * File name appended to the download URL. It is read once in onCreate and is null if the
     * preference was never written.
     */
    String id_ruta;

    final int RQS_GooglePlayServices = 1;
    private Context context = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.trazado);

        context=getApplicationContext();
        preferences = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        id_ruta = preferences.getString("RUTA_JUEGO", null);

        // CARGO EL LOGO

        ImageView logo=(ImageView) findViewById(R.id.logo);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        ViewGroup.LayoutParams params = logo.getLayoutParams();
        // The logo is two thirds of the screen width: a 1080-pixel display gives 1080/1.5 = 720
        // pixels. The existing layout params object is changed in place.
        params.width=(int)(width/1.5);

        // INITIALIZE MAP
        MapFragment mf = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        // getMapAsync returns at once and the map arrives later through onMapReady, so nothing in
        // onCreate may touch myMap.
        mf.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The map is stored before the download is started below, so onPostExecute finds it set.
        myMap = googleMap;

        // Either location permission is enough. Without both, the map keeps its default type and
        // camera, but the KML is still loaded.
        if ( ActivityCompat.checkSelfPermission( this, Manifest.permission.ACCESS_FINE_LOCATION ) == PackageManager.PERMISSION_GRANTED
                ||
                ActivityCompat.checkSelfPermission( this, Manifest.permission.ACCESS_COARSE_LOCATION ) == PackageManager.PERMISSION_GRANTED ){

            //centrar mapa en mi posición
            myMap.setMyLocationEnabled(true);

            // Mapa Híbrido
            myMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);

            // FIJO POSICIÓN INICIAL
            LatLng palma = new LatLng(28.0339166, -15.5119536);
            // The first view is a fixed point at zoom 10. moveCameraToKml moves the camera again
            // once the route arrives.
            CameraUpdate cameraUpdate1 = CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                    .target(palma)
                    .zoom(10)
                    .build());
            myMap.
                    animateCamera(cameraUpdate1);
        }

        // CARGO HOJA KML
        new DownloadKmlFile().execute("");
    }

    /**
     * Reads the file off the main thread and hands the raw KML bytes, or null after any
     * IOException, to onPostExecute.
     */
    private class DownloadKmlFile extends AsyncTask<String, Void, byte[]> {

        @Override
        protected byte[] doInBackground(final String... params) {
            try {
                String ruta = "http://www.camino-server.example/CaminoSantiago/app/kmls/" + id_ruta;
                Log.e("RUTA",ruta);
                try (final InputStream stream = new URL(ruta).openStream()) {

                final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

                int nRead;
                // Copies the stream in 16384-byte chunks. read returns -1 at end of stream, and
                // each pass writes only the nRead bytes actually filled.
                byte[] data = new byte[16384];
                while ((nRead = stream.read(data, 0, data.length)) != -1) {
                    buffer.write(data, 0, nRead);
                }
                buffer.flush();

                return buffer.toByteArray();
                }
            }

            catch (final IOException e) {
                e.printStackTrace();
                return null;
            }
        }




    @Override
        protected void onPostExecute(final byte[] byteArr) {
            // Sin datos descargados no hay capa que cargar
            if (byteArr == null) {
                // A null array means the download failed, so the map stays without a route.
                return;
            }
            try {
                // A malformed file raises XmlPullParserException, which is only logged, and no
                // layer is added.
                final KmlLayer kmlLayer = new KmlLayer(myMap, new ByteArrayInputStream(byteArr),
                        getApplicationContext());
                kmlLayer.addLayerToMap();
                moveCameraToKml(kmlLayer);

                // A null adapter puts the map back on its default info windows.
                myMap.setInfoWindowAdapter(null);

                // Logs only placemarks exactly two container levels down. Top-level placemarks and
                // deeper ones are not visited.
                for (KmlContainer container : kmlLayer.getContainers()) {
                        for (KmlContainer container2 : container.getContainers()) {
                            for (KmlPlacemark placemark : container2.getPlacemarks()) {
                                Log.i("PUNTOS",placemark.toString());
                            }
                        }
                    }
                }
            catch (final XmlPullParserException e) {
                Log.i("XmlPullParserException",e.toString());
                e.printStackTrace();
            } catch (final IOException e) {
                Log.i("IOException",e.toString());
                e.printStackTrace();
            }

        }
    }


    /**
     * Takes the first top-level container and keeps stepping into its first child while it has no
     * placemarks, so the layer must hold at least one container. In the container reached, it
     * picks the first placemark whose geometry is a KmlPoint and skips others. If none is a point,
     * the camera stays where it is; otherwise it animates there at zoom 12.
     */
    private void moveCameraToKml(KmlLayer kmlLayer) {
        //Retrieve the first container in the KML layer
        KmlContainer container = kmlLayer.getContainers().iterator().next();

        //The placemarks may sit in the folders of the container
        while (!container.hasPlacemarks() && container.hasContainers()) {
            container = container.getContainers().iterator().next();
        }

        //Retrieve the point of the first placemark that has one
        KmlPoint punto = null;
        for (KmlPlacemark placemark : container.getPlacemarks()) {
            if (placemark.getGeometry() instanceof KmlPoint) {
                punto = (KmlPoint) placemark.getGeometry();
                break;
            }
        }
        if (punto == null) {
            return;
        }

        LatLng destino = new LatLng(punto.getGeometryObject().latitude, punto.getGeometryObject().longitude);

        CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                .target(destino)
                .zoom(12)
                .build());
        myMap.
                animateCamera(cameraUpdate);
    }

}
