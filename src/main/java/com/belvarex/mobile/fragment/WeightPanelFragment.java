/*
 * Shows the member's starting, current and goal weight, refreshing them from the weight tracker
 * web service each time the fragment resumes with a member signed in and a network connection. A
 * background task posts the request, parses the streamed XML reply incrementally, and writes the
 * start weight, goal weight and a calculated current weight onto the shared member user. Its done
 * callback then copies those values into the three text views. onDestroyView clears the view
 * fields, and updateTextViews checks for that, so a late reply does not touch a destroyed layout.
 */
package com.belvarex.mobile.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dratanex.util.BackgroundTask;
import com.dratanex.util.EnvUtil;
import com.belvarex.mobile.Host;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.model.WWMemberUser;
import com.belvarex.mobile.model.legacy.WWGoalWeight;
import com.belvarex.mobile.model.legacy.WWStartWeight;
import com.belvarex.mobile.model.legacy.WWWeighInWeek;
import com.belvarex.mobile.model.legacy.WWWeight;
import com.belvarex.mobile.net.WWWebServices;
import com.belvarex.mobile.nlnl.R;
import com.belvarex.mobile.util.HTTPUtil;
import com.belvarex.mobile.util.LocaleUtil;
import com.belvarex.mobile.util.Utils;
import com.belvarex.mobile.util.WeightUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.apache.http.message.BasicNameValuePair;

public class WeightPanelFragment extends WWFragment {

    /**
     * Bound in onCreateView and set back to null in onDestroyView; null means there is no live
     * layout.
     */
    private TextView startingWeight, currentWeight, goalWeight;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.weightpanel, container, false);
        this.startingWeight = (TextView) view.findViewById(R.id.starting_weight);
        this.currentWeight = (TextView) view.findViewById(R.id.current_weight);
        this.goalWeight = (TextView) view.findViewById(R.id.goal_weight);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.startingWeight = null;
        this.currentWeight = null;
        this.goalWeight = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without a member user or connectivity no request is made, and the views keep their
        // earlier text.
        if ((WWApplication.getMemberUser() != null)
		        && EnvUtil.hasConnectivity(getActivity())) {
            new BackgroundTask() {
                @Override
                public void work() {
					WWWebServices.RangeDateEntry params =
							Objects.requireNonNull(WWApplication.getInstanceWS()).new RangeDateEntry();
					// The range runs from the member's enrollment date to today, both formatted as
					// yyyy-MM-dd and later given a midnight time in the request XML.
					SimpleDateFormat df1 = new SimpleDateFormat("yyyy-MM-dd");
					String tmpstr;
					tmpstr = "" + df1.format(WWApplication.getMemberUser().getEnrollmentDate());
					params.StartDate = tmpstr;
					tmpstr = "" + df1.format(new Date());
					params.StopDate = tmpstr;

					String bufStr = null;
					String readString;
					char[] inputBuffer = new char[1000];
					WWWeight startWeight = new WWWeight();
					WWWeight goalWeight = new WWWeight();

					List<WWWeighInWeekFill> mWeeks = new ArrayList<>();
					List<BasicNameValuePair> resultheaders = new ArrayList<>();
					List<BasicNameValuePair> headers = new ArrayList<>();
					headers.add(new BasicNameValuePair("User-Agent", WWWebServices.UserAgent));
					WWWebServices.addAuthorizationHeader(headers);
					headers.add(new BasicNameValuePair("Accept-Language", LocaleUtil.getHttpAcceptLanguage()));
					headers.add(new BasicNameValuePair("Content-Type", "application/x-www-form-urlencoded"));
					headers.add(new BasicNameValuePair("Accept-Encoding", "gzip, deflate"));
					headers.add(new BasicNameValuePair("Referrer", "PMHealthChecksController"));
					headers.add(new BasicNameValuePair("Accept", "*/*"));
					headers.add(new BasicNameValuePair("Cookie", WWWebServices.getCookies()));
					headers.add(new BasicNameValuePair("Connection", "close"));

					String httpURL = Host.WWW.getUrl(
							"/httpservices/WeightTracker/WeightTrackerService.aspx?GetWeightTrackerDisplayData");
					// The service token is sent in a form-urlencoded body, where a raw '=' would
					// split the pair and a raw '+' would decode as a space, so both are
					// percent-encoded.
					tmpstr = "wwcom-token=" + WWApplication.getUserState().getServiceToken().replace("=", "%3D");
					tmpstr = tmpstr.replace("+", "%2B");
					tmpstr += "&xml=<StartDate>" + params.StartDate + "T00:00:00</StartDate>" + "&xml2=<EndDate>" + params.StopDate
							+ "T00:00:00</EndDate>"
							+ "&ClientInfo=<ClientInfo type=\"SoftwareApplication\">" + "<AppID>70</AppID>"
							+ WWWebServices.VERSIONS_XML + "</ClientInfo>";
					tmpstr += "&method=GetWeightTrackerDisplayData";
					BufferedReader rd = null;
					try {
						// The response is read in chunks and parsed element by element as it arrives.
						rd = HTTPUtil.executePostClientStream(httpURL, tmpstr, headers, resultheaders);
						if (rd != null) {

							// Up to three 1000-character reads fill the buffer before parsing
							// starts; a read of zero or end of stream adds nothing.
							int charRead = rd.read(inputBuffer);
							if (charRead > 0) {
								readString = String.copyValueOf(inputBuffer, 0, charRead);
								bufStr = bufStr + readString;
							}
							charRead = rd.read(inputBuffer);
							if (charRead > 0) {
								readString = String.copyValueOf(inputBuffer, 0, charRead);
								bufStr = bufStr + readString;
							}
							charRead = rd.read(inputBuffer);
							if (charRead > 0) {
								readString = String.copyValueOf(inputBuffer, 0, charRead);
								bufStr = bufStr + readString;
							}
							double lastWeight;
							int weekendpos, otherspos;
							String weightstr, wrkstr;
							mWeeks.clear();
							// Parsed start and goal weights are copied field by field into the
							// member user's existing start and goal objects, which are then set
							// back. Each parsed element is cut from the buffer so later searches
							// skip it.
							weightstr = Utils.getXMLElement(bufStr, "StartWeight");
							if (!weightstr.equals("")) {
								bufStr = Utils.cutXMLElement(bufStr, "StartWeight");
								Utils.loadWeight(startWeight, weightstr);
								WWStartWeight wrkWeight = WWApplication.getMemberUser().getStartWeight();
								wrkWeight.setFractionalValue(startWeight.getFractionalValue());
								wrkWeight.setMeasureType(startWeight.getMeasureType());
								wrkWeight.setType(startWeight.getType());
								wrkWeight.setValue(startWeight.getValue());
								wrkWeight.setWholeValue(startWeight.getWholeValue());
								WWApplication.getMemberUser().setStartWeight(wrkWeight);
							}
							// lastWeight is the running baseline for week-to-week change, starting
							// from the parsed start weight.
							lastWeight = startWeight.getValue();
							weightstr = Utils.getXMLElement(bufStr, "GoalWeight");
							if (!weightstr.equals("")) {
								bufStr = Utils.cutXMLElement(bufStr, "GoalWeight");
								Utils.loadWeight(goalWeight, weightstr);
								WWGoalWeight wrkWeight = WWApplication.getMemberUser().getGoalWeight();
								wrkWeight.setFractionalValue(goalWeight.getFractionalValue());
								wrkWeight.setMeasureType(goalWeight.getMeasureType());
								wrkWeight.setType(goalWeight.getType());
								wrkWeight.setValue(goalWeight.getValue());
								wrkWeight.setWholeValue(goalWeight.getWholeValue());
								WWApplication.getMemberUser().setGoalWeight(wrkWeight);
							}
							boolean otherentries = false;
							// An OtherWeightEntries block that begins before the first week's
							// closing tag is removed and flags that week with otherentries.
							weekendpos = bufStr.indexOf("/WeighInWeek>");
							otherspos = bufStr.indexOf("<OtherWeightEntries");
							if (otherspos != -1) {
								if (weekendpos > otherspos) {
									bufStr = Utils.cutXMLElement(bufStr, "OtherWeightEntries");
									otherentries = true;
								}

							}
							weightstr = Utils.getXMLElement(bufStr, "WeighInWeek");
							if (!weightstr.equals("")) {
								bufStr = Utils.cutXMLElement(bufStr, "WeighInWeek");
							}

							// Each pass handles one WeighInWeek element already in weightstr. It
							// then reads more of the stream until the next complete week is found
							// or the stream ends, which leaves weightstr empty and stops the loop.
							while (!weightstr.equals("")) {
								WWWeighInWeekFill weighInWeek = new WWWeighInWeekFill();
								weighInWeek.setDate(Utils.getXMLElementValue(weightstr, "StartDate"));
								if (otherentries) {
									weighInWeek.setOtherentries(true);
								}
								// Only weeks with a DateEntered carry a weight, and the change is
								// measured from the previous entered weight: for example
								// lastWeight 80.0 and this week 78.5 gives -1.5 and makes 78.5 the
								// new baseline. Weeks without an entry get a null weight entry and
								// leave the baseline unchanged.
								if (!Utils.getXMLElementValue(weightstr, "DateEntered").equals("")) {
									String tstr;
									tstr = Utils.getXMLElementValue(weightstr, "IconPath");
									weighInWeek.getWeightEntry().setMilestoneType(tstr);
									weighInWeek.getWeightEntry()
											.setDateEntered(Utils.getXMLElementValue(weightstr, "DateEntered"));
									weighInWeek.getWeightEntry().setDirty(Utils.getXMLElementValue(weightstr, "DirtyState"));
									weighInWeek.getWeightEntry().setNote(Utils.getXMLElementValue(weightstr, "Note"));
									weighInWeek.getWeightEntry()
											.setWeighInLocation(Utils.getXMLElementValue(weightstr, "WeighInLocation"));
									Utils.loadWeight(weighInWeek.getWeightEntry().getEntryWeight(),
											Utils.getXMLElementValue(weightstr, "Weight"));
									double tmpWeight = weighInWeek.getWeightEntry().getEntryWeight().getValue();
									weighInWeek.setChange(tmpWeight - lastWeight);
									lastWeight = tmpWeight;
								} else {
									weighInWeek.setWeightEntry(null);
								}
								// Inserting at index 0 stores the weeks in reverse of their order
								// in the reply.
								mWeeks.add(0, weighInWeek);
								// The flag applies only to the week just built and is set again
								// below if another OtherWeightEntries block precedes the next
								// week.
								otherentries = false;
								weekendpos = bufStr.indexOf("/WeighInWeek>");
								// No closing tag left in the buffer means the next week is
								// incomplete, so more is read until a full WeighInWeek element
								// parses or the stream ends.
								if (weekendpos == -1) {
									wrkstr = "";
									while (true) {
										charRead = rd.read(inputBuffer);

										if (charRead >= 0) {
											readString = String.copyValueOf(inputBuffer, 0, charRead);
											bufStr = bufStr + readString;
											wrkstr = Utils.getXMLElement(bufStr, "WeighInWeek");

										}
										if (!wrkstr.equals("") || (charRead < 0)) {
											weekendpos = bufStr.indexOf("/WeighInWeek>");
											break;
										}
									}
								}
								otherspos = bufStr.indexOf("<OtherWeightEntries");
								if (otherspos != -1) {
									// This repeats the check made before the loop: a block ahead
									// of the next week's end is read to completion if needed, cut
									// out, and marks the next week.
									if (weekendpos > otherspos) {
										wrkstr = Utils.getXMLElement(bufStr, "OtherWeightEntries");
										if (wrkstr.equals("")) {
											wrkstr = "";
											do {
												charRead = rd.read(inputBuffer);

												if (charRead >= 0) {
													readString = String.copyValueOf(inputBuffer, 0, charRead);
													bufStr = bufStr + readString;
													wrkstr = Utils.getXMLElement(bufStr, "OtherWeightEntries");
													if (!wrkstr.equals("")) {
														bufStr = Utils.cutXMLElement(bufStr, "OtherWeightEntries");
													}
												}
											} while (wrkstr.equals("") && (charRead >= 0));
										} else {
											bufStr = Utils.cutXMLElement(bufStr, "OtherWeightEntries");
										}
										otherentries = true;
									}

								}

								weightstr = Utils.getXMLElement(bufStr, "WeighInWeek");
								if (!weightstr.equals("")) {
									bufStr = Utils.cutXMLElement(bufStr, "WeighInWeek");
								} else {
									do {
										charRead = rd.read(inputBuffer);

										if (charRead >= 0) {
											readString = String.copyValueOf(inputBuffer, 0, charRead);
											bufStr = bufStr + readString;
											weightstr = Utils.getXMLElement(bufStr, "WeighInWeek");
											if (!weightstr.equals("")) {
												bufStr = Utils.cutXMLElement(bufStr, "WeighInWeek");
											}
										}
									} while (weightstr.equals("") && (charRead >= 0));
								}
							}

							// The last entered weight becomes the calculated current weight; with
							// no entered weeks it equals the start weight value.
							double currentWeightValue = lastWeight;
							WWApplication.getMemberUser().setCalculatedWeight(currentWeightValue);

							rd.close();
						}
					} catch (IOException e) {
						// A read failure stops parsing; start and goal weights already stored stay
						// on the member user, but the calculated weight is not updated.
						e.printStackTrace();
					} finally {
						if (rd != null) {
							try {
								rd.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
                }

                @Override
                public void done() {
                    // updateTextViews reads from the member user, so it shows whatever work
                    // managed to store, including earlier values if the request failed.
                    WeightPanelFragment.this.updateTextViews();
                }
            };
        }
    }

    private void updateTextViews() {
        WWMemberUser user = WWApplication.getMemberUser();
        if (user != null && this.startingWeight != null) {
            // For UK users weighing in stone, the three views switch to a dedicated text style
            // before the values are set.
            if (LocaleUtil.isUkAndStone(getActivity())) {
                TextView[] views = {startingWeight, currentWeight, goalWeight};
                for (TextView view : views) {
                    view.setTextAppearance(getActivity(), R.style.DashboardWeightGBStone);
                }
            }
            this.startingWeight.setText(WeightUtil.getLocalizedWeightString(user.getStartWeight().getValue(), false, true,
                    false));
            this.currentWeight.setText(WeightUtil.getLocalizedWeightString(user.getCalculatedWeight(), false, true, false));
            this.goalWeight.setText(WeightUtil.getLocalizedWeightString(user.getGoalWeight().getValue(), false, true,
                    false));
        }
    }

    /**
     * A weigh-in week that also records whether an OtherWeightEntries block came just before it in
     * the reply.
     */
    private class WWWeighInWeekFill extends WWWeighInWeek {
        private boolean filler = false;
        private boolean otherentries = false;

        public void setOtherentries(boolean otherentries) {
            this.otherentries = otherentries;
        }


    }
}
