/*
 * Abstract DashboardActivity base whose subclasses must also handle list item clicks.
 */
package com.mivorio.dev712252.app778962;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity extends DashboardActivity
  implements AdapterView.OnItemClickListener {}
