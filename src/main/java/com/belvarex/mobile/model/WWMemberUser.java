/*
 * Holds one member's profile and settings as a serializable object; most setters call dirty()
 * before storing the new value, and a few store it without that call. Weight lives in a single
 * stored number that the calculated-weight methods convert through the current WeightUnit factor,
 * so the unit should be in place before those methods are used. Push state is split: the opt-in
 * flag and eligibility are fields, while the enabled switch is kept in the application's
 * preferences under a key built from the member number.
 */
package com.belvarex.mobile.model;

import com.dratanex.core.DirtyableCoreObject;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.model.legacy.WWEnergyUnit;
import com.belvarex.mobile.model.legacy.WWGoalWeight;
import com.belvarex.mobile.model.legacy.WWHealthyBMIRange;
import com.belvarex.mobile.model.legacy.WWStartWeight;
import com.belvarex.mobile.model.legacy.WWWeightUnit;

import java.io.Serializable;
import java.util.Date;

public class WWMemberUser extends DirtyableCoreObject implements Serializable {

    /**
     * Appended to the member number to form the preferences key for the push-enabled switch, so
     * each member number reads and writes its own entry.
     */
    private static final String PUSH_ENABLED_KEY_SUFFIX = "_push_enabled";

    /**
     * Java serialization rejects a stream whose recorded serialVersionUID differs from this value.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Starts empty rather than null, so toString and getPushEnabledKey do not produce the text
     * null before a number is set.
     */
    private String MemberNumber = "";
    private String FirstName = "";
    /**
     * Starts at -1 instead of the 0 default the other int fields get.
     */
    private int Gender = -1;
    private float Height;
    private int Age;
    /**
     * Defaults to true, as NPPAcceptStatus does, so a freshly built member counts as having
     * completed this step.
     */
    private boolean GettingStartedCompleted = true;
    /**
     * setWeight writes this directly, while setCalculatedWeight first multiplies its argument by
     * the WeightUnit conversion factor.
     */
    private double Weight;
    private int PointsTarget;
    private int WeighInDay;
    private int FoodSystem;
    private String Roles;
    private boolean IsWeightEntered;
    private String OrientationStatus;
    private int PV2ArchivalDays;
    private boolean IsInMaintenance;
    /**
     * Unit, goal, range and start-weight objects start as new instances, so their getters and the
     * calculated-weight methods see a non-null object until a setter replaces it; a setter given
     * null stores null.
     */
    private WWEnergyUnit EnergyUnit = new WWEnergyUnit();
    private WWWeightUnit WeightUnit = new WWWeightUnit();
    private WWGoalWeight GoalWeight = new WWGoalWeight();
    private WWHealthyBMIRange HealthyBMIRange = new WWHealthyBMIRange();
    private WWStartWeight StartWeight = new WWStartWeight();
    /**
     * Like alias, pushEligible and NPPAcceptStatus, this field has a setter that does not call
     * dirty().
     */
    private double totalWeightLoss;
    private String alias;
    private boolean pushEligible = false;
    private boolean optedInPush = false;
    private int NursingStatus;
    private Date BirthDate;
    private Date LastWeighInDate;
    private Date EnrollmentDate;
    private Date PV2LaunchDate;
    private Date PV2CutoffDate;
    private boolean NPPAcceptStatus = true;
    private boolean DisableManualActivityTracking = false;
    /**
     * Also read by getIsManualActivityTrackingDisabled, where a true value turns manual tracking
     * off regardless of DisableManualActivityTracking.
     */
    private boolean isActiveLink = false;
    private Date LastActiveLinkSyncDate;
    private String cmxId;

    @Override
    public boolean isPersistent() {
        return true;
    }

    @Override
    public String toString() {
        return "FirstName=" + FirstName + ";" + "MemberNumber=" + MemberNumber;
    }

    public void setMemberNumber( final String memberNumber ) {
        this.dirty();
        this.MemberNumber = memberNumber;
    }

    public String getMemberNumber() {
        return MemberNumber;
    }

    public void setFirstName( final String firstName ) {
        this.dirty();
        this.FirstName = firstName;
    }

    public String getFirstName() {
        return FirstName;
    }

    public void setGender( final int gender ) {
        this.dirty();
        this.Gender = gender;
    }

    public int getGender() {
        return Gender;
    }

    public void setWeight( final double weight ) {
        this.dirty();
        this.Weight = weight;
    }

    public double getWeight() {
        return Weight;
    }

    public void setHeight( final float height ) {
        this.dirty();
        this.Height = height;
    }

    public float getHeight() {
        return Height;
    }

    public void setGettingStartedCompleted( final boolean gettingStartedCompleted ) {
        this.dirty();
        this.GettingStartedCompleted = gettingStartedCompleted;
    }

    public boolean isGettingStartedCompleted() {
        return GettingStartedCompleted;
    }

    public void setPointsTarget( final int pointsTarget ) {
        this.dirty();
        this.PointsTarget = pointsTarget;
    }

    public int getPointsTarget() {
        return PointsTarget;
    }

    public void setWeighInDay( final int weighInDay ) {
        this.dirty();
        this.WeighInDay = weighInDay;
    }

    public int getWeighInDay() {
        return WeighInDay;
    }

    public void setFoodSystem( final int foodSystem ) {
        this.dirty();
        this.FoodSystem = foodSystem;
    }

    public int getFoodSystem() {
        return FoodSystem;
    }

    public void setIsInMaintenance( final boolean isInMaintenance ) {
        this.dirty();
        this.IsInMaintenance = isInMaintenance;
    }

    public boolean isIsInMaintenance() {
        return IsInMaintenance;
    }

    public void setEnergyUnit( final WWEnergyUnit energyUnit ) {
        this.dirty();
        this.EnergyUnit = energyUnit;
    }

    public WWEnergyUnit getEnergyUnit() {
        return EnergyUnit;
    }

    public void setWeightUnit( final WWWeightUnit weightUnit ) {
        this.dirty();
        this.WeightUnit = weightUnit;
    }

    public WWWeightUnit getWeightUnit() {
        return WeightUnit;
    }

    public void setGoalWeight( final WWGoalWeight goalWeight ) {
        this.dirty();
        this.GoalWeight = goalWeight;
    }

    public WWGoalWeight getGoalWeight() {
        return GoalWeight;
    }

    public double getTotalWeightLoss() {
        return totalWeightLoss;
    }

    public void setTotalWeightLoss( final double totalWeightLoss ) {
        this.totalWeightLoss = totalWeightLoss;
    }

    public void setAge( final int age ) {
        this.dirty();
        this.Age = age;
    }

    public int getAge() {
        return Age;
    }

    public void setRoles( final String roles ) {
        this.dirty();
        this.Roles = roles;
    }

    public String getRoles() {
        return Roles;
    }

    public void setNursingStatus( final int nursingStatus ) {
        this.dirty();
        this.NursingStatus = nursingStatus;
    }

    public int getNursingStatus() {
        return NursingStatus;
    }

    public void setPV2ArchivalDays( final int pV2ArchivalDays ) {
        this.dirty();
        this.PV2ArchivalDays = pV2ArchivalDays;
    }

    public int getPV2ArchivalDays() {
        return PV2ArchivalDays;
    }

    public void setIsWeightEntered( final boolean isWeightEntered ) {
        this.dirty();
        this.IsWeightEntered = isWeightEntered;
    }

    public boolean isWeightEntered() {
        return IsWeightEntered;
    }

    public void setHealthyBMIRange( final WWHealthyBMIRange healthyBMIRange ) {
        this.dirty();
        this.HealthyBMIRange = healthyBMIRange;
    }

    public WWHealthyBMIRange getHealthyBMIRange() {
        return HealthyBMIRange;
    }

    public void setBirthDate( final Date birthDate ) {
        this.dirty();
        this.BirthDate = birthDate;
    }

    public Date getBirthDate() {
        return BirthDate;
    }

    public void setLastWeighInDate( final Date lastWeighInDate ) {
        this.dirty();
        this.LastWeighInDate = lastWeighInDate;
    }

    public Date getLastWeighInDate() {
        return LastWeighInDate;
    }

    public void setEnrollmentDate( final Date enrollmentDate ) {
        this.dirty();
        this.EnrollmentDate = enrollmentDate;
    }

    public Date getEnrollmentDate() {
        return EnrollmentDate;
    }

    public void setPV2CutoffDate( final Date pV2CutoffDate ) {
        this.dirty();
        this.PV2CutoffDate = pV2CutoffDate;
    }

    public Date getPV2CutoffDate() {
        return PV2CutoffDate;
    }

    public void setPV2LaunchDate( final Date pV2LaunchDate ) {
        this.dirty();
        this.PV2LaunchDate = pV2LaunchDate;
    }

    public Date getPV2LaunchDate() {
        return PV2LaunchDate;
    }

    public void setStartWeight( final WWStartWeight startWeight ) {
        this.dirty();
        this.StartWeight = startWeight;
    }

    public WWStartWeight getStartWeight() {
        return StartWeight;
    }

    /**
     * True when manual tracking was disabled explicitly or the active-link flag is on, so setting
     * the flag below to false still returns true while isActiveLink is set.
     */
    public boolean getIsManualActivityTrackingDisabled() {
        return this.DisableManualActivityTracking || this.getIsActiveLink();
    }

    public void setIsManualActivityTrackingDisabled( final boolean isManualActivityTrackingDisabled ) {
        this.dirty();
        this.DisableManualActivityTracking = isManualActivityTrackingDisabled;
    }

    public boolean getIsActiveLink() {
        return this.isActiveLink;
    }

    public void setIsActiveLink( boolean value ) {
        this.dirty();
        this.isActiveLink = value;
    }

    public Date getLastActiveLinkSyncDate() {
        return this.LastActiveLinkSyncDate;
    }

    public void setLastActiveLinkSyncDate( Date value ) {
        this.dirty();
        this.LastActiveLinkSyncDate = value;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias( final String alias ) {
        this.alias = alias;
    }

    public boolean isPushEligible() {
        return pushEligible;
    }

    public void setPushEligible( final boolean pushEligible ) {
        this.pushEligible = pushEligible;
    }

    /**
     * Converts into the stored unit: with a conversion factor of 2, passing 10 stores Weight as
     * 20.
     */
    public void setCalculatedWeight( final double lastWeight ) {
        this.dirty();
        this.Weight = this.WeightUnit.getConversionFactor() * lastWeight;
    }

    /**
     * Reverses setCalculatedWeight with the current factor, so a stored 20 with factor 2 returns
     * 10; if WeightUnit changes in between, the same 20 converts to a different result, and a zero
     * factor yields an infinite or NaN double rather than an exception.
     */
    public double getCalculatedWeight() {
        return this.Weight / this.WeightUnit.getConversionFactor();
    }

    /**
     * Reads the preferences entry keyed by the current member number and returns false when no
     * entry exists, so the result changes if MemberNumber changes.
     */
    public boolean isPushEnabled() {
        return WWApplication.getPreferencesManager().getBoolean( this.getPushEnabledKey(), false );
    }

    /**
     * Writes straight to preferences and does not call dirty(); this value is not a field, so it
     * is not part of the serialized object.
     */
    public void setPushEnabled( final boolean enabled ) {
        WWApplication.getPreferencesManager().putBoolean( this.getPushEnabledKey(), enabled );
    }

    public boolean isPushOptedIn() {
        return optedInPush;
    }

    public void setPushOptedIn( final boolean optedInPush ) {
        this.dirty();
        this.optedInPush = optedInPush;
    }

    /**
     * Plain concatenation, so a member number of 123 gives the key 123_push_enabled.
     */
    private String getPushEnabledKey() {
        return this.MemberNumber + PUSH_ENABLED_KEY_SUFFIX;
    }

    public void setOrientationStatus( final String orientationStatus ) {
        this.dirty();
        this.OrientationStatus = orientationStatus;
    }

    public String getOrientationStatus() {
        return this.OrientationStatus;
    }

    /**
     * True only when FoodSystem is exactly 16; any other value, including the default 0, gives
     * false.
     */
    public boolean isUsingSimplyFillingTechnique() {
        return this.FoodSystem == 16;
    }

    public boolean isNPPAccepted() {
        return this.NPPAcceptStatus;
    }

    public void setNPPAccepted( final boolean NPPAcceptStatus ) {
        this.NPPAcceptStatus = NPPAcceptStatus;
    }

    public String getCMXId() {
        return this.cmxId;
    }

    public void setCMXId( final String id ) {
        this.dirty();
        this.cmxId = id;
    }
}
