/*
 * Maps layout resource ids to generated binding classes for Android data binding. Only one layout
 * is registered, under local id 1. The single-view getDataBinder checks the root view's tag
 * against the expected tag string and builds a RefundApplyBinding. The array overload checks tags
 * but always returns null. getLayoutId and convertBrIdToString are reverse lookups, and
 * collectDependencies adds the base adapters mapper.
 */
package com.fendefen.smartmetro;

import android.databinding.DataBinderMapper;
import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;

import com.fendefen.smartmetro.databinding.RefundApplyBinding;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {

  /**
   * SparseIntArray.get returns 0 for a missing key, so 0 means the layout is not known here; that
   * is why both lookups test "> 0".
   */
  private static final SparseIntArray layoutIds = new SparseIntArray(1);

  static {
    layoutIds.put(R.layout.activity_qr_metro_record_detail, 1);
  }

  @Override
  public ViewDataBinding getDataBinder(
      DataBindingComponent bindingComponent, View view, int layoutId) {
    int localizedLayoutId = layoutIds.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  1: {
          // Only this exact tag is accepted; any other tag on a known layout throws instead of
          // returning null.
          if ("layout/activity_qr_metro_record_detail_0".equals(tag)) {
            return new RefundApplyBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for activity_qr_metro_record_detail is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(
      DataBindingComponent bindingComponent, View[] views, int layoutId) {
    if(views == null || views.length == 0) {
      return null;
    }
    // Tags are only checked for layouts this mapper knows, and the method returns null either way.
    if(layoutIds.get(layoutId) > 0) {
      if(views[0].getTag() == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    return "layout/activity_qr_metro_record_detail_0".equals(tag) ? R.layout.activity_qr_metro_record_detail : 0;
  }

  @Override
  public String convertBrIdToString(int localId) {
    return localId == 1 ? "orderDetail" : null;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new com.android.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }
}
