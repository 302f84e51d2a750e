/*
 * Response model for a vehicle's maintenance card; its fields have getters only, so nothing here
 * sets them. Data groups the car, its Location, the translations and the image. Car and
 * Translations both extend Specs, so each spec field holds the car's value in Car and its label in
 * Translations under the same name. Year is declared apart in each, as an Integer for the car and
 * as text for its label.
 */
package com.lanmenia.app.ui.maintenance_detail.fragments.car.domain.model;

/**
 * A vehicle's maintenance card: the car's specs, where it is, the labels of the specs in the
 * user's language and the car's photo.
 */
public class MaintenanceDetailCarResponse {

    /**
     * Null when the response has no data object; every getter here likewise returns null for an
     * absent field.
     */
    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        private Car car;
        private Location location;
        private Translations translations;
        private Image image;

        public Car getCar() {
            return car;
        }

        public Location getLocation() {
            return location;
        }

        public Translations getTranslations() {
            return translations;
        }

        public Image getImage() {
            return image;
        }
    }

    /** The specs that a car has values for and the translations have labels for. */
    public static class Specs {
        private String driver;
        private String currentFuel;
        private String mileage;
        private String engineHours;
        private String makeModel;
        private String power;
        private String cubicCapacity;
        private String weight;
        private String emissionClass;
        private String co2Emissions;
        private String vin;
        private String regCertNo;

        public String getDriver() {
            return driver;
        }

        public String getCurrentFuel() {
            return currentFuel;
        }

        public String getMileage() {
            return mileage;
        }

        public String getEngineHours() {
            return engineHours;
        }

        public String getMakeModel() {
            return makeModel;
        }

        public String getPower() {
            return power;
        }

        public String getCubicCapacity() {
            return cubicCapacity;
        }

        public String getWeight() {
            return weight;
        }

        public String getEmissionClass() {
            return emissionClass;
        }

        public String getCo2Emissions() {
            return co2Emissions;
        }

        public String getVin() {
            return vin;
        }

        public String getRegCertNo() {
            return regCertNo;
        }
    }

    /**
     * Adds the number, which Translations has no label for, and the numeric year.
     */
    public static class Car extends Specs {
        private String number;
        private Integer year;

        public String getNumber() {
            return number;
        }

        public Integer getYear() {
            return year;
        }
    }

    /**
     * year is the label matching Car's year.
     */
    public static class Translations extends Specs {
        private String year;

        public String getYear() {
            return year;
        }
    }

    /**
     * The car's photo as one string.
     */
    public static class Image {
        private String value;

        public String getValue() {
            return value;
        }
    }
}
