/*
 * Backs a ListView with a list of CommonListItem rows and hands the building of each row's view to
 * a ListViewCallBacks object. Rows can be replaced all at once through setItems or grown one at a
 * time through clear and add, and each of these notifies the list. LoadDataTask streams items from
 * a background callback: it clears the list before starting, adds each published item on the UI
 * thread and reports when the list switches between empty and non-empty. Every task step first
 * checks that the task is still the adapter's mLoadDataTask, so a superseded task changes nothing.
 */
package com.talletia.powersavemode.common.datatype;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public class CommonListAdapter extends BaseAdapter {

    Context mContext;
    List<CommonListItem> listItems;
    private ListViewCallBacks listViewCallBacks;
    int[] appIcons = null;

    /**
     * The task whose results are accepted; the UI-thread steps of any other task are ignored.
     */
    private LoadDataTask mLoadDataTask = null;

    public interface ListViewCallBacks {
        View updateViewInfo(CommonListItem item, int position, View convertView, ViewGroup parent);
    }

    public interface LoadDataTaskCallBacks {
        void onPreExecute();

        Boolean doInBackground(CommonListAdapter.LoadDataTask task, Void... params);

        void updateView(boolean empty);
    }

    public class LoadDataTask extends AsyncTask<Void, CommonListItem, Boolean> {

        private CommonListAdapter.LoadDataTaskCallBacks mCallBacks;
        /**
         * Last reported emptiness, 1 for non-empty and 0 for empty; it starts at 0, so a load that
         * ends with no items never reports, and the first added item reports updateView(false).
         */
        private int mState;

        @Override
        protected Boolean doInBackground(Void... params) {
            // A negative value asks for a higher priority than the default of 0 for the loading
            // thread.
            android.os.Process.setThreadPriority(-3);
            return mCallBacks.doInBackground(this, params);
        }

        @Override
        protected void onPreExecute() {
            if (CommonListAdapter.this.mLoadDataTask == this) {
                CommonListAdapter.this.clear();
                mCallBacks.onPreExecute();
            }

        }

        @Override
        protected void onProgressUpdate(CommonListItem... values) {
            if (CommonListAdapter.this.mLoadDataTask == this) {
                // Only the first value of each progress batch is added; any others are dropped.
                CommonListItem item = values[0];
                CommonListAdapter.this.add(item);
                updateView();
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (CommonListAdapter.this.mLoadDataTask == this) {
                CommonListAdapter.this.mLoadDataTask = null;
                updateView();
            }
        }

        /**
         * Lets the callbacks' doInBackground hand one item to the UI thread.
         */
        public void publishItem(CommonListItem item) {
            publishProgress(item);
        }

        // Notifies the callbacks only when the list switches between empty and non-empty.
        protected void updateView() {
            int state = CommonListAdapter.this.getCount() > 0 ? 1 : 0;
            if (mState != state) {
                mState = state;
                if (mCallBacks != null) {
                    mCallBacks.updateView(mState == 0);
                }
            }
        }
    }

    public CommonListAdapter(Context context) {
        mContext = context;
        listItems = new ArrayList<CommonListItem>();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // listViewCallBacks must be set before the list asks for a view, or this call has no
        // target.
        return listViewCallBacks.updateViewInfo(getItem(position),
                position,
                convertView,
                parent);

    }

    @Override
    public int getCount() {
        return listItems.size();
    }

    @Override
    public CommonListItem getItem(int position) {
        return listItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public boolean hasStableIds() {
        return true;
    }

    public void setListViewCallBacks(ListViewCallBacks listViewCallBacks) {

        this.listViewCallBacks = listViewCallBacks;
    }

    /**
     * Starts a load with the given callbacks as the adapter's current task; any earlier task is
     * superseded.
     */
    public LoadDataTask startLoadDataTask(LoadDataTaskCallBacks callBacks) {
        LoadDataTask task = new LoadDataTask();
        task.mCallBacks = callBacks;
        mLoadDataTask = task;
        task.execute();
        return task;
    }

    public void setItems(final List<CommonListItem> items) {
        // Keeps the caller's list object rather than a copy, so the caller's later changes show up
        // here; a null list throws at the log line.
        this.listItems = items;
        Log.i("CommonListAdapter", "setItems :: "+items.size());
        this.notifyDataSetChanged();
    }

    public void clear() {
        // Locks the current list object; because setItems swaps that object, the lock follows
        // whichever list is in place.
        synchronized (listItems) {
            listItems.clear();
            notifyDataSetChanged();
        }
    }

    public void add(CommonListItem item) {
        synchronized (listItems) {
            listItems.add(item);
            notifyDataSetChanged();
        }

    }
}
