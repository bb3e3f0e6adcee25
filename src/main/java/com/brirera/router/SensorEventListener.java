/*
 * Receives each decoded sensor message as a typed object, with one callback for each kind of
 * message.
 */
package com.brirera.router;

public interface SensorEventListener
{
	public void onSensorInfo(SensorInfo sensorInfo);
	public void onSensorConfig(SensorConfig sensorConfig);
	public void onOneShotRawData(OneShotRawData OSRD);
	public void onDetectedMotion(DetectedMotion detectedMotion);
	public void onTextData(TextBasedData TBD);
	
	// Motion report data.
	public void onMotionReport(MotionReport report);
}
