/*
 * Builds each menu row itself from the layout id passed in, reusing a recycled row when the list
 * offers one.
 */
package net.taldano.satellitemaps.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import net.taldano.satellitemaps.R;
import net.taldano.satellitemaps.bean.SetBean;

import java.util.List;

/** The "Mine" menu: a row shows the entry's icon and name. */
public class SetAdapter extends ArrayAdapter<SetBean> {

    /**
     * Kept here because getView inflates the layout on its own rather than through ArrayAdapter's
     * view code.
     */
    private final int resource;

    public SetAdapter(Context context, int resource, List<SetBean> objects) {
        super(context, resource, objects);
        this.resource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The layout must contain views with ids iv_icon and tv_name, or the lookups below return
        // null.
        View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(resource, parent, false);
        SetBean bean = getItem(position);
        ((ImageView) view.findViewById(R.id.iv_icon)).setImageResource(bean.iconId);
        ((TextView) view.findViewById(R.id.tv_name)).setText(bean.menuName);
        return view;
    }
}
