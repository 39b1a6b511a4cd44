/*
 * Runs the app's main screen: a navigation drawer whose rows come from two parallel resource
 * arrays, titles and icons, beside a frame that shows one section fragment at a time. onCreate
 * builds the list, ties the drawer to the action bar's home button through an
 * ActionBarDrawerToggle and, on a fresh start only, shows section 0. A row click goes to
 * displayView, which swaps the fragment, checks the row, sets the title and closes the drawer. The
 * other lifecycle and menu callbacks forward to the toggle so its indicator follows the drawer,
 * and every onCreate also starts ServiceAPK.
 */
package com.lorrotra.customerparaiso;

import android.app.Fragment;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrotra.customerparaiso.Service.ServiceAPK;
import com.lorrotra.customerparaiso.frames.Fm_MyServices;
import com.lorrotra.customerparaiso.frames.Fm_TrackingService;
import com.lorrotra.customerparaiso.frames.Fm_profile;
import com.lorrotra.customerparaiso.frames.Fm_servicerequest;

public class fm_menu extends FragmentActivity {
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;
	private String[] navMenuTitles;
	private TypedArray navMenuIcons;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.menu);

		navMenuTitles = getResources().getStringArray(R.array.nav_drawer_items);
		// Icons are looked up by the same position as titles, so nav_drawer_icons must keep one
		// entry per title in the same order.
		navMenuIcons = getResources().obtainTypedArray(R.array.nav_drawer_icons);

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.list_slidermenu);

		// Cada renglón del menú lateral lleva su icono y su título.
		mDrawerList.setAdapter(new ArrayAdapter<String>(this, R.layout.drawer_list_item, R.id.title, navMenuTitles) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// super.getView may hand back a recycled row, so the icon is set on every call to
				// match this position, not only when the row is new.
				View row = super.getView(position, convertView, parent);
				((ImageView) row.findViewById(R.id.icon)).setImageResource(navMenuIcons.getResourceId(position, -1));
				return row;
			}
		});
		mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				displayView(position);
			}
		});

		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);
		// The toggle opens and closes the drawer from the home button; it needs the home-as-up
		// settings above and the syncState call in onPostCreate.
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close);
		mDrawerLayout.setDrawerListener(mDrawerToggle);

		// After a rotation the fragment manager restores the shown section itself; calling
		// displayView here again would replace it with section 0.
		if (savedInstanceState == null) {
			displayView(0);
		}

		// Vigilante de la sesión del usuario.
		startService(new Intent(this, ServiceAPK.class));
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Runs after the drawer's state is restored, so the indicator matches whether the drawer
		// is open.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home-button taps are consumed by the toggle to open or close the drawer; other items
		// fall through to the default handling.
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * position is the drawer row index and also indexes navMenuTitles; for example, position 2
	 * shows Fm_TrackingService and takes its title from navMenuTitles[2].
	 */
	private void displayView(int position) {
		Fragment fragment = null;
		switch (position) {
			case 0:
				fragment = new Fm_servicerequest();
				break;
			case 1:
				fragment = new Fm_MyServices();
				break;
			case 2:
				fragment = new Fm_TrackingService();
				break;
			case 3:
				fragment = new Fm_profile();
				break;
		}

		// replace removes whichever section fragment is in frame_container before adding the new
		// one.
		getFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).commit();
		mDrawerList.setItemChecked(position, true);
		setTitle(navMenuTitles[position]);
		mDrawerLayout.closeDrawer(mDrawerList);
	}
}
