/*
 * Shows a list of FuntionIntroduceModel entries, one text row per entry holding its title, and
 * reuses recycled rows through a holder stored in the view tag.
 */
package com.dorvino.neptu.ui.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorvino.neptu.R;
import com.dorvino.neptu.model.user.FuntionIntroduceModel;

import java.util.ArrayList;

public class FunctionIntroAdapter extends BaseAdapter {

    /**
     * Read on every getCount and getView call, so a change to this list appears after
     * notifyDataSetChanged.
     */
    public ArrayList<FuntionIntroduceModel> functions;
    private Activity activity;

    public FunctionIntroAdapter(Activity activity, ArrayList<FuntionIntroduceModel> functions) {
        this.functions = functions;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return functions.size();
    }


    public FuntionIntroduceModel getFunction(int position) {
        return functions.get(position);
    }

    @Override
    public Object getItem(int position) {
        return getFunction(position);
    }

    @Override
    public long getItemId(int arg0) {
        return arg0;
    }

    @Override
    public View getView(int arg0, View arg1, ViewGroup arg2) {
        View view = null;
        FunctionViewHolder viewHolder;
        // A recycled row keeps its FunctionViewHolder as tag, so findViewById runs only when a row
        // is first inflated.
        if (arg1 != null) {
            view = arg1;
            viewHolder = (FunctionViewHolder) view.getTag();
        } else {
            LayoutInflater inflater = LayoutInflater.from(activity);
            view = inflater.inflate(R.layout.item_function, null);
            viewHolder = new FunctionViewHolder();
            viewHolder.titleView = (TextView) view.findViewById(R.id.text_name);

            view.setTag(viewHolder);
        }

        FuntionIntroduceModel item = getFunction(arg0);

        // Only the title is bound; no other model field is shown.
        viewHolder.titleView.setText(item.getTitle());

        return view;
    }


    class FunctionViewHolder {
        TextView titleView;

    }


}
