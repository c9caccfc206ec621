/*
 * Shows a progress bar and a message in the user's custom font color for a database migration
 * screen. onError hides the bar and shows a localized failure text containing the low-storage
 * threshold in megabytes. onError must run after onCreateView, since it uses the views found
 * there.
 */
package jp.co.velralio.tamago.clicker.view.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import jp.co.velralio.tamago.clicker.AppConstants;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceType;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceUtils;
import jp.co.velralio.tamago.clicker.controller.util.settings.SharedPreferencesUtils;

public final class MigrationFragment extends Fragment {
  ProgressBar progressBar;
  TextView textView;

  /**
   * Divides by 1024 × 1024, so 52428800 bytes gives 50.0.
   */
  public static double convertToMb(final long bytes) {
    return bytes / 1048576.0;
  }

  @Override
  public final View onCreateView(final LayoutInflater inflater, final ViewGroup container,
      final Bundle savedInstanceState) {
    final View view = inflater.inflate(ResourceUtils.getResourceId(getActivity(), "zclicker_fragment_dbmigration",
        ResourceType.LAYOUT), container, false);
    progressBar = (ProgressBar) view.findViewById(ResourceUtils.getResourceId(getActivity(), "zclicker_migrationProgressBar",
        ResourceType.VIEW));
    textView = (TextView) view.findViewById(ResourceUtils.getResourceId(getActivity(), "zclicker_migrationTextView",
        ResourceType.VIEW));
    textView.setTextColor(SharedPreferencesUtils.getCustomFontColor(getActivity()));
    return view;
  }

  public final void onError() {
    progressBar.setVisibility(View.GONE);
    final String format = getString(ResourceUtils.getResourceId(getActivity(), "zclicker_ids_lbl_migration_failed_insufficient_space",
            ResourceType.STRING));
    // The threshold in bytes is converted to megabytes and substituted into the localized format
    // string.
    final String text = String.format(format, convertToMb(AppConstants.CONST_LOW_STORAGE_THRESHOLD));
    textView.setText(text);
  }
}

/* vim: set tabstop=2 shiftwidth=2 expandtab :*/
