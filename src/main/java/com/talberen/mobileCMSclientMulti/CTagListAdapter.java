/*
 * Feeds an array of tags to an Android list, inflating a tag_item row per tag and filling it from
 * the tag's name, string value and flags. A rootTagid below zero marks a top-level list, whose
 * rows may show trend and drill-down icons. A non-negative rootTagid shows only the edit icon for
 * controllable output tags. Digital rows pick an icon from keywords in the tag name and value.
 * Analog rows show the value with its unit and a percentage of the view range.
 */
package com.talberen.mobileCMSclientMulti;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class CTagListAdapter extends BaseAdapter {

    private CTag[] tags = null;
    private Activity parentActivity = null;
    private LayoutInflater inflater = null;

    int siteid;
    int groupid;
    /**
     * The constructor without a root id stores -1, the top-level case that getView tests with
     * rootTagid < 0.
     */
    int rootTagid; // -1 if null, others are tagid

    public CTagListAdapter(Activity _parentActivity, CTag[] _tags, int _siteid, int _groupid) {
        parentActivity = _parentActivity;
        tags = _tags;
        siteid = _siteid;
        groupid = _groupid;
        rootTagid = -1;
        inflater = (LayoutInflater) parentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public CTagListAdapter(Activity _parentActivity, CTag[] _tags, int _siteid, int _groupid, int _rootTagid) {
        parentActivity = _parentActivity;
        tags = _tags;
        siteid = _siteid;
        groupid = _groupid;
        rootTagid = _rootTagid;
        inflater = (LayoutInflater) parentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * A null tag array gives an empty list, so no row is ever requested from getItem or getView.
     */
    @Override
    public int getCount() {
        if (tags != null) {
            return tags.length;
        } else {
            return 0;
        }
    }

    @Override
    public Object getItem(int position) {
        return tags[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * This must exceed every value getItemViewType returns. CTag's view-type bits combine to at
     * most 15, so 16 covers 0 to 15.
     */
    @Override
    public int getViewTypeCount() {
        return 16;
    }

    /**
     * Each distinct flag combination gets its own type, so ListView hands back only a convertView
     * built for a tag with the same flags.
     */
    @Override
    public int getItemViewType(int position) {
        return tags[position].GetViewType();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled row when one is given and inflates tag_item only otherwise.
        View returnView = convertView;
        if (convertView == null) {
            returnView = inflater.inflate(R.layout.tag_item, parent, false);
        }
        TextView tvTagName = returnView.findViewById(R.id.tv_tag_name);
        TextView tvDigitalValue = returnView.findViewById(R.id.tv_digital_tag_value);
        TextView tvAnalogValue = returnView.findViewById(R.id.tv_analog_tag_value);
        ImageView ivTrend = returnView.findViewById(R.id.iv_trend);
        ImageView ivTagAttribute = returnView.findViewById(R.id.iv_tag_attribute);
        ImageView ivValueIcon = returnView.findViewById(R.id.iv_value_icon);

        // At top level, trend tags show the trend icon. The attribute icon shows the "more"
        // drawable for tags with leaves, or else the edit drawable for output tags when
        // CThreadComm.controlableFlag is set, so leaves take precedence.
        if (rootTagid < 0) {
            if (tags[position].GetTrendFlag()) {
                ivTrend.setVisibility(View.VISIBLE);
            }

            if (tags[position].GetLeafTagFlag()) {
                ivTagAttribute.setImageResource(android.R.drawable.ic_menu_more);
                ivTagAttribute.setVisibility(View.VISIBLE);
            } else if (tags[position].GetOutFlag() && CThreadComm.controlableFlag) {
                ivTagAttribute.setImageResource(android.R.drawable.ic_menu_edit);
                ivTagAttribute.setVisibility(View.VISIBLE);
            }
        } else {
            if (tags[position].GetOutFlag() && CThreadComm.controlableFlag) {
                ivTagAttribute.setImageResource(android.R.drawable.ic_menu_edit);
                ivTagAttribute.setVisibility(View.VISIBLE);
            }
        }

        String strName = tags[position].GetTagName();
        // Upper-cased copies make the English keyword tests case-insensitive, while the other
        // keywords are matched against the original strings.
        String strUpperName = strName.toUpperCase();
        String strValue = tags[position].GetStringValue();
        String strUpperValue = strValue.toUpperCase();
        tvTagName.setText(strName);

        int tagKind = tags[position].GetTagKind();
        if (tagKind == CTag.KIND_DIGITAL) { //digital
            LinearLayout llAnalogAniDisplay = returnView.findViewById(R.id.ll_analog_ani_display);
            llAnalogAniDisplay.setVisibility(View.INVISIBLE);

            // A single digital tag gets a state icon chosen by name keyword, checked in the order
            // pump, valve, system, with a generic on/off icon as the fallback. Pair tags show a
            // fixed icon and both state strings.
            if (!tags[position].GetPairTagFlag()) {
                if (strName.contains("펌프") || strUpperName.contains("PUMP")) {
                    if (strValue.contains("운전") || strValue.contains(
                            "가동") || strUpperValue.contains("RUN")) {
                        ivValueIcon.setImageResource(R.mipmap.pump_run);
                    } else {
                        ivValueIcon.setImageResource(R.mipmap.pump_stop);
                    }
                } else if (strName.contains("밸브") || strName.contains("벨브")
                        || strUpperName.contains("VALVE") || strUpperName.contains("수문")) {
                    if (strUpperValue.contains("FULL OPEN") || strUpperValue.contains("열림")) {
                        ivValueIcon.setImageResource(R.mipmap.valve_red);
                    } else if (strUpperValue.contains("FULL CLOSE") || strUpperValue.contains("닫힘")) {
                        ivValueIcon.setImageResource(R.mipmap.valve_green);
                    } else {
                        ivValueIcon.setImageResource(R.mipmap.valve_gray);
                    }
                } else if (strName.contains("설비") || strUpperName.contains("SYSTEM")) {
                    if (strValue.contains("운전") || strValue.contains("가동")
                            || strUpperValue.contains(
                            "RUN")) {
                        ivValueIcon.setImageResource(R.mipmap.system_red);
                    } else {
                        ivValueIcon.setImageResource(R.mipmap.system_green);
                    }

                } else {
                    // SetValue copies the on string into strValue when it reads a positive byte,
                    // so equality here means the tag is on.
                    if (strValue.equals(tags[position].GetOnString())) {
                        ivValueIcon.setImageResource(R.mipmap.digital_on);
                    } else {
                        ivValueIcon.setImageResource(R.mipmap.digital_off);
                    }
                }

                tvDigitalValue.setText(strValue);
            } else {
                ivValueIcon.setImageResource(R.mipmap.digital_on_off_pair);
                tvDigitalValue.setText(
                        tags[position].GetOnString() + " / " + tags[position].GetOffString());
            }
        } else {
            TextView digitalValue = returnView.findViewById(R.id.tv_digital_tag_value);
            digitalValue.setVisibility(View.INVISIBLE);

            ProgressBar pbRateValue = returnView.findViewById(R.id.pb_analog_rate_value);
            TextView tvRateValue = returnView.findViewById(R.id.tv_analog_rate_value);

            // This is a percentage of the view range, and the denominator reduces to ViewMax minus
            // ViewMin. For example, view 0..200 with value "50.00" gives 25. A value that fails to
            // parse leaves 0.
            int nRateValue = 0;
            try {
                double dValue = Double.parseDouble(strValue);
                nRateValue = (int) ((dValue - tags[position].GetViewMin()) * 100
                        / (tags[position].GetViewMax() - dValue + (dValue - tags[position].GetViewMin())));
            } catch (Exception e) {
            }
            tvRateValue.setText(String.valueOf(nRateValue) + "%");
            pbRateValue.setProgress(nRateValue);

            // The unit follows the value after a space, for example "25.00 °C".
            tvAnalogValue.setText(strValue + " " + tags[position].GetUnit());
        }

        return returnView;
    }
}
