/*
 * Reads the accelerometer and turns each sample into axes that match the screen.
 * OrientedSensorListener receives sensor events once startListening has registered it, remaps x
 * and y by the display rotation, and keeps the latest vector. readGravity then scales that vector
 * into units of standard gravity. Until startListening is called, readGravity yields a zero
 * vector.
 */
package com.dorrevo.bikerace;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.dorrevo.engine.geometry.Vector3;

class AccelerometerReader {
	
	private SensorManager sensorManager;
	private OrientedSensorListener listener;
	private boolean listening = false;
	
	/**
	 * Standard Earth gravity in m/s²; dividing by it makes a device lying flat at rest read about
	 * 1 on z.
	 */
	private static float gravity = SensorManager.GRAVITY_EARTH;

	private static class OrientedSensorListener implements SensorEventListener {

		private Vector3 smoothed = new Vector3();
		private Vector3 delta = new Vector3();
		
		private Context context = null;

		public OrientedSensorListener(Context context) {
		    super();
		    this.context = context;
		    WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		    this.display = windowManager.getDefaultDisplay();
		}


		@Override
		public void onSensorChanged(SensorEvent event) {
		    // Re-read the display rotation every sampleCount events
		    if (counter == sampleCount) {
		        // Because counter starts equal to sampleCount, the first event reads the rotation;
		        // after that it is refreshed once every 120 events rather than on each sample.
		        counter = 0;
		        rotation = display.getRotation();
		    }
		    float x = event.values[0];
		    float y = event.values[1];
		    float z = event.values[2];
		
		    // Rotates x and y into the display's frame: with ROTATION_90 a raw (x=3, y=5) becomes
		    // (-5, 3), and with ROTATION_180 it becomes (-3, -5); z is left unchanged.
		    switch (rotation) {
		        case Surface.ROTATION_0:
		            break;
		        case Surface.ROTATION_90:
		            float temp = x;
		            x = -y;
		            y = temp;
		            break;
		        case Surface.ROTATION_180:
		            x = -x;
		            y = -y;
		            break;
		        case Surface.ROTATION_270:
		            temp = -x;
		            x = y;
		            y = temp;
		            break;
		    }
		    
		    // With alpha at 1 the blend keeps none of the previous value, so smoothed ends up
		    // equal to the remapped sample.
		    float alpha = 1;
		    
		    smoothed.x = (alpha * x) + (smoothed.x * (1 - alpha));
		    smoothed.y = (alpha * y) + (smoothed.y * (1 - alpha));
		    smoothed.z = (alpha * z) + (smoothed.z * (1 - alpha));
		
		    delta.x = event.values[0] - smoothed.x;
		    delta.y = event.values[1] - smoothed.y;
		    delta.z = event.values[2] - smoothed.z;
		    
		    ++counter;
		}

	
		public Vector3 getSmoothed() {
		    return smoothed;
		}
		    
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

		private final int sampleCount = 120;
		private int counter = sampleCount;
		private int rotation = 0;
		private Display display;
	}

	public AccelerometerReader(Context context) {
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		listener = new OrientedSensorListener(context.getApplicationContext());
	}


	/**
	 * Copies the listener's vector into result and divides it by gravity, so 9.81 m/s² becomes
	 * about 1.0; result is zeroed while not listening.
	 */
	public void readGravity(Vector3 result) {
		if (listening) {
			result.set(listener.getSmoothed()).divide(gravity);
		} else {
			result.set(0f, 0f, 0f);
		}
	}

	
	/**
	 * The listening flag stops this object from registering its listener a second time; samples
	 * are requested at the game delay rate.
	 */
	public void startListening() {
		if (!listening) {
			listening = true;
			sensorManager.registerListener(listener,
				sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_GAME);
		}
	}
	
}
