package com.bradavan.ar.rendering.data;

import java.util.Date;

/**
 * Plain object describing the scene of a recognized marker: its script for the native renderer,
 * the content it links to and how fresh the cached copy is.
 */
public class SceneInfo {

    /**
     * Kind of content the scene links to; null until set.
     */
    public enum SceneInfoLinkedContentType { GENERIC, BUSINESSCARD, ECARD }

    /**
     * Strings default to "" so getters never return null unless a setter passes null.
     */
    private String _sceneId = "";
    public String getSceneId() { return _sceneId; }
    public void setSceneId(String value) { _sceneId = value; }

    private boolean _recognitionOnly;
    public boolean isRecognitionOnly() { return _recognitionOnly; }
    public void setRecognitionOnly(boolean value) { _recognitionOnly = value; }

    private int _engineVersion;
    public int getEngineVersion() { return _engineVersion; }
    public void setEngineVersion(int value) { _engineVersion = value; }

    /** Never null: an empty script means there is nothing to render. */
    private String _sceneScriptContent = "";
    public String getSceneScriptContent() { return _sceneScriptContent; }
    public void setSceneScriptContent(String value) { _sceneScriptContent = value; }

    /**
     * Stays null until set, which makes the scene obsolete.
     */
    private Date _downloadDate;
    public void setDownloadDate(Date value) { _downloadDate = value; }

    private boolean _cacheEnabled;
    public void setCacheEnabled(boolean value) { _cacheEnabled = value; }

    private int _recognitionLinkedContentId = 0;
    public int getRecognitionLinkedContentId() { return _recognitionLinkedContentId; }
    public void setRecognitionLinkedContentId(int value) { _recognitionLinkedContentId = value; }

    private String _recognitionLinkedContentTable = "";
    public String getRecognitionLinkedContentTable() { return _recognitionLinkedContentTable; }
    public void setRecognitionLinkedContentTable(String value) { _recognitionLinkedContentTable = value; }

    private SceneInfoLinkedContentType _recognitionLinkedContentType;
    public void setRecognitionLinkedContentType(SceneInfoLinkedContentType value) { _recognitionLinkedContentType = value; }

    /**
     * A scene that may not be cached, or was never downloaded, must be asked for again.
     */
    public boolean isObsolete() {
        // Only a cacheable scene with a download date counts as fresh. The update date plays no
        // part here.
        return !_cacheEnabled || _downloadDate == null;
    }
}
