package com.belvarex.mobile.model.legacy;

/**
 * One week's weigh-in: a date string, the entry and the weight change. The change stays 0 until
 * set.
 */
public class WWWeighInWeek {

		private String date;

		public void setDate(String date) {
			this.date = date;
		}

		public String getDate() {
			return date;
		}
		
		private WWWeightEntry weightEntry;

		/**
		 * @return the weightEntry
		 */
		public WWWeightEntry getWeightEntry() {
			return weightEntry;
		}

		/**
		 * @param weightEntry the weightEntry to set
		 */
		public void setWeightEntry(WWWeightEntry weightEntry) {
			this.weightEntry = weightEntry;
		}

		
		/**
		 * Starts with an empty entry so getWeightEntry is not null unless set to null.
		 */
		public WWWeighInWeek() {
			weightEntry = new WWWeightEntry();
		}
		
		/**
		* Weight change
		*/
	    private double change;
		/**
		 * @param change the change to set
		 */
		public void setChange(double change) {
			this.change = change;
		}
		public double getChange() {
			return change;
		}
}
