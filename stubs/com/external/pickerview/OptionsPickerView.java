/*
 * Stand-in for the vendored Android-PickerView's OptionsPickerView (its sources are not in the
 * tree): a small replacement written from the app's callers. One to three linked wheels; the
 * second shows the list of the first's choice, the third that of the second's. An item is shown
 * by its getPickerViewText() when it has one, else by toString().
 */
package com.external.pickerview;

import android.content.Context;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.widget.NumberPicker;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class OptionsPickerView<T> extends BasePickerView {

    public interface OnOptionsSelectListener {
        void onOptionsSelect(int options1, int option2, int options3);
    }

    private final NumberPicker wheel1;
    private final NumberPicker wheel2;
    private final NumberPicker wheel3;
    private ArrayList<T> items1 = new ArrayList<T>();
    private ArrayList<ArrayList<T>> items2;
    private ArrayList<ArrayList<ArrayList<T>>> items3;
    private boolean cyclic1, cyclic2, cyclic3;
    private OnOptionsSelectListener listener;

    public OptionsPickerView(Context context) {
        super(context);
        wheel1 = addWheel();
        wheel2 = addWheel();
        wheel3 = addWheel();
        wheel1.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                fillWheel2(newVal, 0);
            }
        });
        wheel2.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                fillWheel3(wheel1.getValue(), newVal, 0);
            }
        });
        setPicker(new ArrayList<T>());
    }

    public void setPicker(ArrayList<T> options1Items) {
        setPicker(options1Items, null, null, true);
    }

    public void setPicker(ArrayList<T> options1Items, ArrayList<ArrayList<T>> options2Items, boolean linkage) {
        setPicker(options1Items, options2Items, null, linkage);
    }

    /** textSize is the wheels' text size in sp (applied where the platform lets a NumberPicker set it). */
    public void setPicker(ArrayList<T> options1Items, ArrayList<ArrayList<T>> options2Items,
                          ArrayList<ArrayList<ArrayList<T>>> options3Items, boolean linkage, int textSize) {
        setPicker(options1Items, options2Items, options3Items, linkage);
        if (Build.VERSION.SDK_INT >= 29) {
            float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize,
                    context.getResources().getDisplayMetrics());
            wheel1.setTextSize(px);
            wheel2.setTextSize(px);
            wheel3.setTextSize(px);
        }
    }

    /** The wheels are always linked: every caller asks for linkage. */
    public void setPicker(ArrayList<T> options1Items, ArrayList<ArrayList<T>> options2Items,
                          ArrayList<ArrayList<ArrayList<T>>> options3Items, boolean linkage) {
        items1 = options1Items != null ? options1Items : new ArrayList<T>();
        items2 = options2Items;
        items3 = options3Items;
        wheel2.setVisibility(items2 != null ? View.VISIBLE : View.GONE);
        wheel3.setVisibility(items3 != null ? View.VISIBLE : View.GONE);
        fillWheel(wheel1, items1, 0, cyclic1);
        fillWheel2(0, 0);
    }

    public void setCyclic(boolean cyclic) {
        setCyclic(cyclic, cyclic, cyclic);
    }

    public void setCyclic(boolean cyclic1, boolean cyclic2, boolean cyclic3) {
        this.cyclic1 = cyclic1;
        this.cyclic2 = cyclic2;
        this.cyclic3 = cyclic3;
        wheel1.setWrapSelectorWheel(cyclic1);
        wheel2.setWrapSelectorWheel(cyclic2);
        wheel3.setWrapSelectorWheel(cyclic3);
    }

    public void setSelectOptions(int option1) {
        setSelectOptions(option1, 0, 0);
    }

    public void setSelectOptions(int option1, int option2, int option3) {
        int o1 = clamp(option1, items1.size());
        wheel1.setValue(o1);
        fillWheel2(o1, option2);
        if (items3 != null) {
            fillWheel3(o1, wheel2.getValue(), option3);
        }
    }

    public void setOnoptionsSelectListener(OnOptionsSelectListener optionsSelectListener) {
        listener = optionsSelectListener;
    }

    @Override
    protected void onConfirm() {
        if (listener != null) {
            listener.onOptionsSelect(wheel1.getValue(),
                    items2 != null ? wheel2.getValue() : 0,
                    items3 != null ? wheel3.getValue() : 0);
        }
    }

    private void fillWheel2(int o1, int select) {
        if (items2 == null) {
            return;
        }
        fillWheel(wheel2, o1 < items2.size() ? items2.get(o1) : null, select, cyclic2);
        fillWheel3(o1, wheel2.getValue(), 0);
    }

    private void fillWheel3(int o1, int o2, int select) {
        if (items3 == null) {
            return;
        }
        List<T> list = null;
        if (o1 < items3.size() && items3.get(o1) != null && o2 < items3.get(o1).size()) {
            list = items3.get(o1).get(o2);
        }
        fillWheel(wheel3, list, select, cyclic3);
    }

    private void fillWheel(NumberPicker wheel, List<T> items, int select, boolean cyclic) {
        String[] labels;
        if (items == null || items.isEmpty()) {
            labels = new String[]{""};
        } else {
            labels = new String[items.size()];
            for (int i = 0; i < labels.length; i++) {
                labels[i] = label(items.get(i));
            }
        }
        wheel.setDisplayedValues(null);
        wheel.setMinValue(0);
        wheel.setMaxValue(labels.length - 1);
        wheel.setDisplayedValues(labels);
        wheel.setValue(clamp(select, labels.length));
        wheel.setWrapSelectorWheel(cyclic);
    }

    private static int clamp(int value, int size) {
        if (value < 0 || size == 0) {
            return 0;
        }
        return value < size ? value : size - 1;
    }

    private static String label(Object item) {
        if (item == null) {
            return "";
        }
        try {
            Method m = item.getClass().getMethod("getPickerViewText");
            Object text = m.invoke(item);
            return text != null ? text.toString() : "";
        } catch (Exception e) {
            return item.toString();
        }
    }
}
