/*
 * Read-only event carrying a company's id, name, domain and CompanySettings, along with the event
 * type and uuid.
 */
package com.alrerel.android.pubnub.json;

import com.alrerel.android.network.response.model.CompanySettings;

public class ModelCompanySettings {
    Company company;
    String eventType;
    String uuid;

    public String getEventType() {
        return eventType;
    }

    public String getUuid() {
        return uuid;
    }

    public Company getCompany() {
        return company;
    }

    public static class Company {

        int id;
        String name;
        String domain;
        CompanySettings settings;

        public int getId() {
            return id;
        }

        /**
         * Returns the name field.
         */
        public String getFirstName() {
            return name;
        }

        /**
         * Returns the domain field, not a personal last name.
         */
        public String getLastName() {
            return domain;
        }

        public CompanySettings getSettings() {
            return settings;
        }
    }
}
