/*
 * Backs a RecyclerView chat history with an in-memory list of MessageData, showing each message
 * either as the user's own bubble or as a remote one. Each item's getViewType value picks the
 * layout in onCreateViewHolder and the holder cast in onBindViewHolder, so both switches must stay
 * in step. The list changes only through clear, addMessage and addMessagesToHead, and each of them
 * redraws the whole list.
 */
package com.zenmetor.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenmetor.guardian.R;
import com.zenmetor.util.Config;

import java.util.ArrayList;
import java.util.List;

public class HistoryMessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<MessageData> datas = null;
    public HistoryMessageAdapter(){
        datas = new ArrayList<MessageData>();
    }
    public void clear(){
        datas.clear();
        notifyDataSetChanged();
    }
    public void addMessage(MessageData d){
        datas.add(d);
        notifyDataSetChanged();
    }
    /**
     * Inserts the batch ahead of the current items and keeps its given order: with [c] held and
     * [a, b] passed, the list becomes [a, b, c].
     */
    public void addMessagesToHead(List<MessageData> ds){
        datas.addAll(0,ds);
        notifyDataSetChanged();
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holer = null;
        View v;
        switch (viewType){
            case Config.SelfMessageView:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.message_mine, parent, false);
                holer = new SelfMessageViewHolder(v);
                break;

            case Config.RemoteMessageView:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.message_remote, parent, false);
                holer = new RemoteMessageViewHolder(v);
                break;
        }
        return holer;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Switches on the same getViewType value that getItemViewType returned, so the cast below
        // matches the holder class built for this row.
        switch (datas.get(position).getViewType()){
            case Config.SelfMessageView:
                SelfMessageViewHolder svh = (SelfMessageViewHolder) viewHolder;
                svh.messageView.setText(datas.get(position).message);
                svh.dateView.setText(datas.get(position).date);
                break;
            case Config.RemoteMessageView:
                RemoteMessageViewHolder rvh = (RemoteMessageViewHolder) viewHolder;
                rvh.messageView.setText(datas.get(position).message);
                rvh.dateView.setText(datas.get(position).date);
                break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        return datas.get(position).getViewType();
    }

    @Override
    public int getItemCount() {
        return datas.size();
    }
    /**
     * Holder for the own-message layout; both TextViews are looked up once, when the row is
     * inflated.
     */
    public class  SelfMessageViewHolder extends RecyclerView.ViewHolder {
        public TextView messageView = null;
        public TextView dateView = null;
        public SelfMessageViewHolder(View itemView) {
            super(itemView);
            this.messageView = (TextView) itemView.findViewById(R.id.message_self);
            this.dateView = (TextView) itemView.findViewById(R.id.message_date) ;
        }
    }

    /**
     * Same shape as SelfMessageViewHolder but for the remote layout, whose message text has a
     * different id while the date id is shared.
     */
    public class RemoteMessageViewHolder extends RecyclerView.ViewHolder {
        public TextView messageView = null;
        public TextView dateView = null;

        public RemoteMessageViewHolder(View itemView) {
            super(itemView);
            this.messageView = (TextView) itemView.findViewById(R.id.message_remote);
            this.dateView = (TextView) itemView.findViewById(R.id.message_date);
        }
    }
}
