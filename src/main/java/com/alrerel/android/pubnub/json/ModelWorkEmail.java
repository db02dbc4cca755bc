/*
 * Models a work-email event for Gson: a user's layerId and email plus the company with its name
 * and id.
 */
package com.alrerel.android.pubnub.json;

public class ModelWorkEmail {

    public User user;

    /**
     * User and Company are non-static inner classes, so each instance keeps a reference to its
     * enclosing instance.
     */
    public class User {

        String layerId;
        String email;
        public Company company;

        public String getEmail() {
            return email;
        }

        public String getLayerId() {
            return layerId;
        }

        public Company getCompany() {
            return company;
        }

        public class Company {
            String name;
            String id;

            public String getId() {
                return id;
            }

            public String getName() {
                return name;
            }
        }
    }

    public User getUser() {
        return user;
    }
}
