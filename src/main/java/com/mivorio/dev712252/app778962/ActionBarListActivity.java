/*
 * Abstract MivorioActivity base whose subclasses must handle list item clicks.
 */
package com.mivorio.dev712252.app778962;

import android.widget.AdapterView;

public abstract class ActionBarListActivity extends MivorioActivity
  implements AdapterView.OnItemClickListener {}
