package com.adventnet.authorization;

import com.adventnet.ds.query.Criteria;

/**
 * SPI to restrict access to tables for authorization.
 * 
 */
public interface TableAccessSPI
{
	/**
	 * Method to restrict access to some tables for authorization purpose.
	 * 
	 * @param baseCriteria Base Criteria object of the query.
	 * 
	 * @return the modified Criteria that restricts access.
	 */
	public Criteria update(Criteria baseCriteria);

}
