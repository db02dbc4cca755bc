package com.alrerel.android.response.model;

import com.alrerel.android.network.response.model.Company;

/**
 * Response POJO for the company contacts count API.
 */
public class CompanyContactsCountResponse {

    /**
     * Without SerializedName, this field is read from the key company.
     */
    public Company company;
}
