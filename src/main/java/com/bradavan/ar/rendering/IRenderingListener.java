package com.bradavan.ar.rendering;

import com.bradavan.ar.recognition.IRecognitionListener;
import com.bradavan.ar.rendering.data.SceneInfo;

/**
 * This is the interface you should implement in your activity to manage the Bradavan AR app flow.
 *
 */
public interface IRenderingListener extends IRecognitionListener {
	/**
	 * Called once the scene and its elements are available, 
	 * and can be used to render assets
	 */
	void sceneRenderReady();

    /**
     * Informs the renderer that scene engine wants to be renovated.
     * NOTE: this is a non UI thread!
     */
    void sceneEngineToUpdate();
	
	/**
	 * This is called whenever we receive a valuable event message
     * from the bradavan interpreter.
	 * 
	 * @param assetName - Asset Name of the asset fired the message
	 * @param eventType - Type of AR Event
	 * @param message - Message sent
	 */
    void arEventHandler(String assetName, RenderingManager.ArEventType eventType, String message);
    
    /**
	 * This is called whenever we detect a too much RAM usage by videoplayers.
	 * You can use this, to stop some videoplayers in playing list (generally the one that hasn't plyed since more time).
	 * 
	 * @param data - contains the assets names list currently playing: comma-separated
	 */
	void tooMuchRAM(String data);
	
	/**
	 * This is called as soon as the recognized scene informations are available
     * (scenes informations are the animations informations parsed from json-zip scene generated
     * with Bradavan EditorNew).<br>
	 * <b><u>Remember to implement this.</u></b>
	 *
	 * @param scene_info Scene informations parsed from json-zip scene generated
     *                   with Bradavan EditorNew. They can be scaled, translate or rotate.
	 */
	void sceneInfoLoaded(SceneInfo scene_info);
}
