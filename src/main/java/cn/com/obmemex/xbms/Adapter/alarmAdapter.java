/*
 * Binds a list of strings to two-line rows: the row position picks the label group and bit number,
 * and the string picks the state text and color. setAlarmList swaps in a new backing list and
 * redraws every row.
 */
package cn.com.obmemex.xbms.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.com.obmemex.xbms.R;

import java.util.ArrayList;
import java.util.List;

/**
 * One row a flag of alarmRealtimeDataList: 16 alarm, 16 error and 16 protection bits, each with
 * its group, its bit number and whether it is set ("1").
 */
public class alarmAdapter extends RecyclerView.Adapter<alarmAdapter.alarmHolder> {

    /**
     * Indexed by position / 16, so positions 0–15, 16–31 and 32–47 take the first, second and
     * third label; the list must hold at most 48 entries.
     */
    private static final int[] GROUPS = {R.string.statusERROR, R.string.systemerror, R.string.proection};

    private Context mContext;
    private List<String> alarmList = new ArrayList<String>();

    public alarmAdapter(Context context) {
        mContext = context;
    }

    public void setAlarmList(List<String> list) {
        alarmList = list;
        notifyDataSetChanged();
    }

    @Override
    public alarmHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(
                android.R.layout.simple_list_item_2, viewGroup, false);
        return new alarmHolder(view);
    }

    @Override
    public void onBindViewHolder(alarmHolder holder, int position) {
        // Position 37, for example, gives GROUPS[2] and bit 5.
        holder.tvName.setText(mContext.getString(GROUPS[position / 16]) + " " + (position % 16));
        // Only the exact string "1" counts as set; "0" or any other text shows the close state.
        boolean isSet = alarmList.get(position).equals("1");
        holder.tvState.setText(mContext.getString(isSet ? R.string.statusopen : R.string.statusclose));
        holder.tvState.setTextColor(isSet ? 0xFFE53935 : 0xFF43A047);
    }

    @Override
    public int getItemCount() {
        return alarmList.size();
    }

    class alarmHolder extends RecyclerView.ViewHolder {

        TextView tvName;
        TextView tvState;

        public alarmHolder(View view) {
            super(view);
            tvName = view.findViewById(android.R.id.text1);
            tvState = view.findViewById(android.R.id.text2);
        }
    }
}
