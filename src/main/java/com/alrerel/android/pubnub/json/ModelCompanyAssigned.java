/*
 * Carries a user with an email, a layerId and the company assigned, nested as User and then
 * Company.
 */
package com.alrerel.android.pubnub.json;

public class ModelCompanyAssigned {
    public User user;

    public User getUser() {
        return user;
    }

    /**
     * User and its Company are non-static inner classes, so each needs its enclosing instance to
     * be created by hand.
     */
    public class User {
        String email;
        String layerId;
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
            String id;
            String name;

            public String getId() {
                return id;
            }

            public String getName() {
                return name;
            }
        }
    }
}
