package com.obvirel.ustadzzainabukautsar.offline;

import android.os.AsyncTask;

/** A track-info lookup that runs in the background; screens keep the running one to cancel it. */
public abstract class MetadataTask extends AsyncTask<Object, Void, Object> {
}
