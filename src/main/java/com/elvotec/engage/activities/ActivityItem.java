package com.elvotec.engage.activities;

import com.elvotec.mobilesdk.tripviewer.Trip;

import java.util.Date;

/**
 * Adapter list view items.
 */
abstract public class ActivityItem {
    /**
     * A date separator that should be displayed above the list of items for that date.
     */
    public static class DateSeparator extends ActivityItem {
        private Date date;

        /**
         * The adapter shows only the month and year, so any date in the month gives the same
         * header.
         */
        public DateSeparator(Date date) {
            this.date = date;
        }

        public Date getDate() {
            return date;
        }
    }

    /**
     * A separator between two items of the same month.
     */
    public static class LineSeparator extends ActivityItem {
    }

    /**
     * Represents an activity (Trip) item in the list.
     */
    public static class Activity extends ActivityItem {
        private Trip trip;

        /**
         * The adapter reads the day, resort or city, speed and vertical from this trip.
         */
        public Activity(Trip trip) {
            this.trip = trip;
        }

        public Trip getTrip() {
            return trip;
        }
    }
}
