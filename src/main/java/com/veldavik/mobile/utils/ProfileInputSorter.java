/*
 * Interleaves extra info items with profile inputs into one ordered list, then hands each entry in
 * turn to a callback. sortInputs must run before buildInputs, which otherwise has nothing to hand
 * out. With n profile inputs, they take sort slots -n to -1 in their list order, and each info
 * item is placed by its own sort index against those slots.
 */
package com.veldavik.mobile.utils;

import com.annimon.stream.Stream;
import com.github.underscore.$;

import java.util.ArrayList;
import java.util.List;

public class ProfileInputSorter {
  private List<AdditionalInfoItem> additionalInfoItems = new ArrayList<>();
  private List<ProfileInput> profileInputs = new ArrayList<>();
  private List<Object> sortedInputs = new ArrayList<>();
  private ProfileInputSorterRunnable buildCallback;

  public ProfileInputSorter(List<AdditionalInfoItem> additionalInfoItems,
                            List<ProfileInput> profileInputs,
                            ProfileInputSorterRunnable buildCallback) {
    this.additionalInfoItems = additionalInfoItems;
    // A copy is kept because sortInputs removes from this list as it goes, leaving the caller's
    // list untouched.
    this.profileInputs = new ArrayList<>(profileInputs);
    this.buildCallback = buildCallback;
  }

  public void sortInputs() {
    final int profileInputsLength = this.profileInputs.size();

    // Items whose index is below every profile input's slot go first.
    this.sortedInputs.addAll($.filter(this.additionalInfoItems,
                                      (AdditionalInfoItem item) -> item.getSortIndex() <
                                          -profileInputsLength));

    // With two inputs and items at -5, -2, -1 and 0, the result is item -5, input 0, item -2,
    // input 1, item -1. Items with an index of 0 or above are never added.
    for (int i = -profileInputsLength; i <= -1; i++) {
      final int sortIndex = i;

      this.sortedInputs.add(this.profileInputs.remove(0));
      this.sortedInputs.addAll($.filter(this.additionalInfoItems,
                                        (AdditionalInfoItem item) -> item.getSortIndex() == sortIndex));
    }
  }

  public void buildInputs() {
    // The same callback object is reused: each entry is set on it just before run, so run must
    // read the entry at that moment. A null callback skips every entry.
    Stream.of(this.sortedInputs).forEach(input -> {
      if (this.buildCallback != null) {
        this.buildCallback.setInput(input);
        this.buildCallback.run();
      }
    });
  }
}
