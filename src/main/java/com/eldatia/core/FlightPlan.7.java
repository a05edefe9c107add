package com.eldatia.core;
import android.graphics.Typeface;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.eldatia.core.weather.Winds;
import java.util.Calendar;

public class FlightPlan {

	// holds current set of fixes and airways
	static Fixes fixes = new Fixes();
	private ImageViewer iv;
	private LinearLayout coreView;
	private LayoutInflater inflater;
	private View containerView = null;
	private View currentInserter = null;
	private BaseActivity app = null;
	private boolean summaryMode = true;
	private Typeface fpEntryFont = null;
	private int fpEntryFontSize = 0;
	public int timeMode = 0;

	public int planningSpeed = 120;
	public int planningAltFL = 43; // flight level
	private double planningTime = 0;
	private double planningDist = 0;
	public Float XTK = null, DTK = null, DIS_NEXT = null, DIS_DEST = null;
	public Integer BRG_NEXT = null;
	private View statusline;

	private View.OnClickListener normalDrop = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tag holds the row index set when the row was built.
			int i = (Integer) v.getTag();
			dropFix(i);
			onFixCountChanged();
			drawPlan(false);
		}
	};

	private Runnable redrawPlanUpdate = new RedrawPlan(true);
	private Runnable redrawPlanRecalc = new RedrawPlan(false);

	private class PositionListener implements View.OnClickListener {
		Fix f;

		public PositionListener(Fix f) {
			this.f = f;
		}

		@Override
		public void onClick(View v) {
			if (iv != null) {
				hideFlightPlanTab();
				// Type 1 fixes also open their airport detail, with mode 2 when highlighted.
				if (f.type == 1) {
					app.showAirportDetail(f.name, false, f.highlight ? 2 : 0);
				}
				app.post(new Runnable() {
					@Override
					public void run() {
						iv.setFollow(false);
						iv.selectFix(f);
					}
				});
			}
		}
	}

	private View adjustEntryRow(View row, boolean update, boolean active, PositionListener listener) {
		initEntryField((TextView) row.findViewById(R.id.fixname), update, false);
		initEntryField((TextView) row.findViewById(R.id.fixwind), update, true, active ? "___@__" : "");
		initEntryField((TextView) row.findViewById(R.id.fixheading), update, true, active ? "___" : "",
				Integer.valueOf(EldaTiaActivity.isLargeScreen() ? iv.S(39.0) : iv.S(29.0)));
		initEntryField((TextView) row.findViewById(R.id.fixbearing), update, false, active ? "___" : "",
				Integer.valueOf(EldaTiaActivity.isLargeScreen() ? iv.S(39.0) : iv.S(29.0)));
		initEntryField((TextView) row.findViewById(R.id.fixgroundspeed), update, true, active ? "___" : "",
				Integer.valueOf(EldaTiaActivity.isLargeScreen() ? iv.S(39.0) : iv.S(29.0)));
		initEntryField((TextView) row.findViewById(R.id.fixdistance), update, false, active ? "____" : "",
				Integer.valueOf(EldaTiaActivity.isLargeScreen() ? iv.S(44.0) : iv.S(34.0)));
		initEntryField((TextView) row.findViewById(R.id.fixete), update, false, active ? "__:__" : "",
				Integer.valueOf(EldaTiaActivity.isLargeScreen() ? iv.S(65.0) : iv.S(50.0)));
		View highlight = row.findViewById(R.id.highlight);
		// Listeners are attached only when rows are built, not on update passes, so they aren't
		// registered twice.
		if (listener != null && !update) {
			highlight.setClickable(true);
			highlight.setOnClickListener(listener);
			app.setSelectableBackground(highlight);
			app.registerForContextMenu(highlight);
			highlight.setOnCreateContextMenuListener(menumaker);
		}
		return highlight;
	}

	private void initEntryField(TextView view, boolean update, boolean optional) {
		initEntryField(view, update, optional, null, null);
	}

	private void initEntryField(TextView view, boolean update, boolean optional, String text) {
		initEntryField(view, update, optional, text, null);
	}

	private void initEntryField(TextView view, boolean update, boolean optional, String text, Integer width) {
		if (view != null) {
			// Width and font are applied only when rows are built. Update passes only refresh
			// visibility and text.
			if (!update) {
				if (iv != null && width != null) {
					view.getLayoutParams().width = width;
				}
				view.setTypeface(fpEntryFont);
				view.setTextSize(fpEntryFontSize);
			}
			// optional columns are only shown when there is enough room
			if (optional) {
				view.setVisibility(isRoom() ? View.VISIBLE : View.GONE);
			}
			if (text == null) {
				text = "";
			}
			// Text is only set when it differs, to avoid needless relayouts.
			if (!text.equals(view.getText())) {
				view.setText(text);
			}
		}
	}

	private boolean isRoom() {
		// Optional columns need detail mode and a container at least S(400) wide.
		return !summaryMode && iv != null && containerView.getWidth() >= iv.S(400.0);
	}

	public void asyncDrawPlan(boolean update) {
		asyncDrawPlan(update, 100L);
	}

	private void asyncDrawPlan(boolean update, long delay) {
		BaseActivity activity = app;
		if (activity != null) {
			activity.postDelayed(cancelPendingDraw(update), delay);
		}
	}

	/**
	 * Removing the pending runnable before posting it again makes repeated calls coalesce. Only
	 * one redraw runs, 100 ms after the last request.
	 */
	private Runnable cancelPendingDraw(boolean update) {
		Runnable redraw = update ? redrawPlanUpdate : redrawPlanRecalc;
		app.removeCallbacks(redraw);
		return redraw;
	}

	private void drawPlan(boolean update) {
		if (coreView != null && containerView != null) {
			// Drawing holds the lock on the shared static fixes so the plan can't change during a
			// pass.
			synchronized (fixes) {
				cancelPendingDraw(update);
				if (!update) {
					removeOpenInserter();
					coreView.removeAllViews();
					clearFlightPlanCache();
				}
				adjustLabelsVisibility();
				XTK = null;
				DTK = null;
				DIS_NEXT = null;
				BRG_NEXT = null;
				DIS_DEST = null;
				// Planning speeds below 10 count as zero, so planned legs show "---".
				double speed = planningSpeed < 10 ? 0 : planningSpeed;
				boolean inAir = iv != null && iv.isInTheAir();
				GeoPoint current = null;
				if (inAir) {
					current = iv.getMarkerCurrent();
					speed = iv.getSpeed();
					// distance to the last fix that is not an airway label
					for (int i = fixes.size() - 1; i >= 0; i--) {
						Fix fix = fixes.get(i);
						if (!fix.isLabel()) {
							DIS_DEST = current.distanceToMiles(new GeoPoint(fix.lat, fix.lon));
							break;
						}
					}
				}
				boolean hasActive = false;
				boolean showLegs = false;
				// After this loop showLegs is true only when the plan has fixes and none is
				// active. With an active segment, legs before its end stay blank until the end
				// sets showLegs.
				for (int i = 0; i < fixes.size() && !hasActive; i++) {
					hasActive = fixes.get(i).isActive();
					showLegs = !hasActive;
				}
				// Dropping the active segment and redrawing from scratch runs this method again
				// with the plan deactivated, so an active leg is never shown on the ground.
				if (!inAir && hasActive) {
					// an active segment is only kept while in the air
					deactivateAll();
					drawPlan(false);
					return;
				}
				showstatus(inAir && fixes.size() > 0);
				GeoPoint prev = null;
				Location segEnd = null;
				Location nextFix = null;
				Location segStart = null;
				int childIndex = 0;
				int row = 0;
				double totalDist = 0.0;
				double totalTime = 0.0;
				boolean timeUnknown = false;
				int nextRow = 0;
				boolean allWinds = true;
				boolean hidden = false;
				int lastBearing = -1;
				while (row < fixes.size()) {
					Fix fix = fixes.get(row);
					fix.row = row;
					View child;
					if (update) {
						child = coreView.getChildAt(childIndex);
					} else {
						child = inflater.inflate(fix.isLabel() ? R.layout.flightplan_airway
								: R.layout.flightplan_singlerow, null);
					}
					// skip the open inserter row
					if (update && child != null && child.getTag(R.id.TAG_INSERTER) != null) {
						childIndex++;
						child = coreView.getChildAt(childIndex);
					}
					// Running out of reused rows ends the pass early instead of failing on a
					// missing view.
					if (child == null) {
						break;
					}
					TextView nameView = (TextView) child.findViewById(R.id.fixname);
					// In update mode each row is reused by position. If a name no longer matches,
					// the rows are out of step with the plan, so a full rebuild is queued and this
					// pass stops. trim() undoes the indent added for types 4 and 6.
					if (update && !fix.name.equals(nameView.getText().toString().trim())) {
						// rows no longer match the plan, rebuild them
						asyncDrawPlan(false);
						return;
					}
					View highlight = adjustEntryRow(child, update, hasActive, !fix.isLabel() ? new PositionListener(fix) : null);
					child.setTag(R.id.TAG_FIX, fix);
					nameView.setText((fix.type != 4 && fix.type != 6 ? "" : "   ") + fix.name);
					nameView.setTextColor(fix.highlight ? -8911 : -16711681);
					if (!update) {
						ImageView insert = (ImageView) child.findViewById(R.id.insert);
						insert.setOnClickListener(normalInsert);
						insert.setTag(Integer.valueOf(row));
						insert.setVisibility(fix.type == 6 ? View.INVISIBLE : View.VISIBLE);
						app.setSelectableBackground(insert);
						ImageView drop = (ImageView) child.findViewById(R.id.drop);
						drop.setOnClickListener(normalDrop);
						drop.setTag(Integer.valueOf(row));
						drop.setVisibility(fix.type == 6 ? View.INVISIBLE : View.VISIBLE);
						app.setSelectableBackground(drop);
					}
					((ImageView) child.findViewById(R.id.segment)).setImageResource(fix.segment);
					boolean noSpeed = false;
					if (!fix.isLabel()) {
						// Flight level to metres: FL43 is 4300 ft, and 4300 * 0.3048 gives 1310.64
						// m.
						GeoPoint point = new GeoPoint(fix.lat, fix.lon, planningAltFL * 100 * 0.3048);
						// first fix after the active segment that is not right at its end
						if (segEnd != null && nextFix == null) {
							if (fix.type == 2) {
								segEnd = null;
								segStart = null;
							} else if (new GeoPoint(segEnd).distanceToSeconds(point, (float) speed) > 5.0F) {
								nextFix = point.asLocation();
								nextRow = row;
							}
						}
						if (row > 0 && prev != null) {
							boolean showLeg = showLegs || fix.isActiveEnd();
							int bearing = prev.bearingToMag(point);
							float dist = prev.distanceToMiles(point);
							// On the active leg the bearing and distance are taken from the
							// current position, not from the previous fix. The leg's end becomes
							// segEnd for sequencing.
							if (inAir && fix.isActiveEnd()) {
								GeoPoint track = getBigCirclePoint(current.asLocation(),
										prev.asLocation(), point.asLocation());
								DTK = track.bearingToMagRaw(point);
								XTK = (float) BaseActivity.getMilesFromNM(xtk2raw(current.asLocation(),
										track.asLocation(), point.asLocation()));
								bearing = current.bearingToMag(point);
								BRG_NEXT = bearing;
								dist = current.distanceToMiles(point);
								DIS_NEXT = dist;
								segStart = prev.asLocation();
								segEnd = point.asLocation();
								updateStatusLine(Float.valueOf(dist), DTK, XTK);
								showLegs = true;
							}
							if (showLeg) {
								TextView bearingView = (TextView) child.findViewById(R.id.fixbearing);
								bearingView.setText(String.format("%03d", Integer.valueOf(bearing)));
								bearingView.setTextColor(inAir && fix.isActiveEnd() ? -1 : -16711681);
								TextView windView = (TextView) child.findViewById(R.id.fixwind);
								Winds.Wind wind = iv != null ? iv.getWind(prev, point, true) : null;
								int windDir;
								int windSpeed;
								if (wind != null) {
									GeoPoint windPoint = new GeoPoint(wind.lat, wind.lon, wind.alt * 0.3048);
									// A variable wind keeps its raw direction. Any other wind is
									// adjusted by the declination at the wind's own position.
									if (wind.isVariable()) {
										windDir = wind.winddir;
									} else {
										windDir = GeoPoint.normalizeDirectionInt(wind.winddir
												- windPoint.getDeclination());
									}
									windSpeed = (int) Math.round(BaseActivity.getMilesFromNM(wind.windspd));
								} else {
									windDir = 0;
									windSpeed = 0;
								}
								child.setTag(R.id.TAG_WIND, wind);
								windView.setText(String.format("%03d@%02d", Integer.valueOf(windDir),
										Integer.valueOf(windSpeed)));
								allWinds = allWinds && wind != null;
								// direction the wind blows to
								int windTo = GeoPoint.normalizeDirectionInt(windDir + 180);
								float heading;
								if (inAir && fix.isActiveEnd()) {
									heading = iv.getHDG();
								} else {
									heading = (float) bearing + (float) windSpeed
											* (float) Math.toDegrees(Math.asin(Math.sin(Math.toRadians(bearing
											- windTo)) / planningSpeed));
								}
								int headingMag = GeoPoint.normalizeDirectionInt(heading);
								TextView headingView = (TextView) child.findViewById(R.id.fixheading);
								headingView.setText(String.format("%03d", Integer.valueOf(headingMag)));
								headingView.setTextColor(inAir && fix.isActiveEnd() ? -1 : -16711681);
								// Ground speed is never negative. A result of zero marks the leg
								// as having no speed: it shows "---", adds no time and flags the
								// total time.
								double groundSpeed = Math.max(0.0,
										inAir ? speed
										: (float) Math.cos(Math.toRadians(bearing - windTo))
										* windSpeed + (float) Math.cos(Math.toRadians(bearing - headingMag))
										* planningSpeed);
								noSpeed = groundSpeed == 0.0;
								timeUnknown = timeUnknown || noSpeed;
								// Time is distance over ground speed, for example 60 / 120 = 0.5.
								double legTime = noSpeed ? 0.0 : dist / groundSpeed;
								TextView speedView = (TextView) child.findViewById(R.id.fixgroundspeed);
								speedView.setText(noSpeed ? "---" : Integer.toString((int) Math.round(groundSpeed)));
								speedView.setTextColor(inAir ? -1 : -16711681);
								TextView distView = (TextView) child.findViewById(R.id.fixdistance);
								// The leg out of a hidden type 2 fix shows no distance or time on
								// the ground, but it still counts toward the totals.
								distView.setText(hidden && !inAir ? "" : d2s(dist));
								distView.setTextColor(inAir && fix.isActiveEnd() ? -1 : -16711681);
								totalDist += (double) dist;
								totalTime += legTime;
								TextView eteView = (TextView) child.findViewById(R.id.fixete);
								eteView.setText(noSpeed ? "---" : hidden && !inAir ? "" : getTimeString(legTime, totalTime));
								eteView.setTextColor(inAir ? -1 : -16711681);
								if (inAir && fix.isActiveEnd()) {
									updateStatusLine(Timer.getOffsetTime(null, legTime));
								}
								// grey out legs that keep the previous bearing
								if (EldaTiaActivity.muteredundant) {
									if ((!inAir || !fix.isActiveEnd()) && lastBearing == bearing) {
										((TextView) child.findViewById(R.id.fixbearing)).setTextColor(-7829368);
										((TextView) child.findViewById(R.id.fixname)).setTextColor(-7829368);
									}
									lastBearing = bearing;
								}
							}
						}
						// Type 2 fixes are hidden. This flag applies to the leg that follows.
						hidden = fix.type == 2;
						child.setVisibility(hidden ? View.GONE : View.VISIBLE);
						prev = point;
					}
					// A leg without ground speed gets the warning background instead of the
					// selectable one.
					if (noSpeed && highlight != null) {
						highlight.setBackgroundColor(-1593901056);
					} else {
						app.setSelectableBackground(highlight);
					}
					if (!update) {
						coreView.addView(child);
					}
					row++;
					childIndex++;
				}
				int warningColor = -1593901056;
				// A fresh inserter is added at the end only when none is open. Wallpaper mode
				// never gets one.
				if (currentInserter == null && !app.wallpaper) {
					currentInserter = inserter(true, row);
					coreView.addView(currentInserter);
				}
				planningTime = totalTime;
				planningDist = totalDist;
				if (containerView != null) {
					TextView distView = (TextView) containerView.findViewById(R.id.totaldistance);
					distView.setText(d2s(totalDist));
					distView.setTextColor(inAir ? -1 : -16711681);
					TextView timeView = (TextView) containerView.findViewById(R.id.planningtime);
					timeView.setText(getTimeString(totalTime));
					timeView.setTextColor(inAir ? -1 : -16711681);
					timeView.setBackgroundColor(timeUnknown ? warningColor : 0);
					((TextView) containerView.findViewById(R.id.planningtime_ext))
							.setBackgroundColor(timeUnknown ? warningColor : 0);
					// planning values can't be edited while in the air
					int[] ids = { R.id.planning_speed_value, R.id.planning_alt_value };
					for (int id : ids) {
						EditText text = (EditText) containerView.findViewById(id);
						text.setEnabled(!inAir);
						text.setTextColor(inAir ? -6710887 : -16711681);
						if (inAir) {
							text.clearFocus();
						}
					}
					containerView.findViewById(R.id.no_winds_aloft).setVisibility(allWinds ? View.GONE : View.VISIBLE);
				}
				// sequence to the next segment when needed
				if (!app.wallpaper && inAir) {
					boolean activated = false;
					if (!hasActive) {
						activated = activateSegment(current.asLocation());
					} else if (nextFix != null && Wallpaper.shouldSequence((int) Math.round(speed),
							iv.getCRS(), current, new GeoPoint(segStart),
							new GeoPoint(segEnd), new GeoPoint(nextFix))) {
						activated = activateSegment(nextRow);
					}
					if (activated) {
						asyncDrawPlan(false);
					}
				}
				// Only a full rebuild notifies the viewport.
				if (!update) {
					iv.viewportChanged(true);
				}
			}
		}
	}

	private void updateStatusLine(Calendar eta) {
		updateStatusLine(eta, null, null, null);
	}

	private void updateStatusLine(Float dist, Float dtk, Float xtk) {
		updateStatusLine(null, dist, dtk, xtk);
	}

	private void updateStatusLine(Calendar eta, Float dist, Float dtk, Float xtk) {
		if (statusline != null) {
			if (dist != null) {
				updateItemIfChanged(R.id.dis, d2s(dist.floatValue()));
				// The time to the next fix is only known in the air, as distance over current
				// speed.
				updateItemIfChanged(R.id.ete,
						iv != null && iv.isInTheAir()
						? Timer.getFormattedTime(dist.floatValue() / iv.getSpeed(), true) : "__:__");
			}
			if (xtk != null) {
				// Rounds to tenths, so 1.26 becomes 1.3. Values under 0.05 either way round to
				// zero and show no arrow. A positive offset gets a left arrow in front, a negative
				// one a right arrow after.
				float rounded = Math.round(xtk.floatValue() * 10.0F) / 10.0F;
				updateItemIfChanged(R.id.xtk,
						(rounded > 0.0F ? "\u2190" : "") + d2s(Math.abs(rounded))
						+ (rounded < 0.0F ? "\u2192" : ""));
			}
			if (dtk != null) {
				updateItemIfChanged(R.id.dtk,
						String.format("%03d", Integer.valueOf(GeoPoint.normalizeDirectionInt(dtk.floatValue()))));
			}
			if (eta != null) {
				updateItemIfChanged(R.id.eta,
						Timer.getFormattedOffsetTime(eta, 0.0, timeMode != 2, false));
			}
		}
	}

	private void updateItemIfChanged(int id, String text) {
		TextView view = (TextView) statusline.findViewById(id);
		if (view != null && !text.equalsIgnoreCase(view.getText().toString())) {
			view.setText(text);
		}
	}

	private String getTimeString(double total) {
		return getTimeString(true, 0.0, total);
	}

	private String getTimeString(double leg, double total) {
		return getTimeString(false, leg, total);
	}
}
