-- The table popup of directory objects (after 01-popup.sql, which creates its tables):
-- ADManagerDataSource lists the users and contacts of a domain (and its groups for action 1053),
-- the request read as ADMPTablePopupParams; each branch of the union selects the name and the DN.
INSERT INTO ADSTablePopups (POPUP_NAME, DATA_SOURCE_CLASS, PARAMS_CLASS) VALUES
	('DirectoryObjects', 'com.adventnet.sym.adsm.common.server.popup.datasource.adsf.ADManagerDataSource', 'com.adventnet.sym.adsm.common.server.template.ADMPTablePopupParams')
	ON CONFLICT DO NOTHING;
INSERT INTO ADSTablePopupColumns (POPUP_NAME, COLUMN_ID, TABLE_NAME, COLUMN_NAME, DISPLAY_NAME, PRIORITY) VALUES
	('DirectoryObjects', 'userName', 'ADSMUserGeneralDetails', 'FULL_NAME', 'admp.common.text.name', 1),
	('DirectoryObjects', 'userDN', 'ADSMUserGeneralDetails', 'DISTINGUISHED_NAME', 'admp.common.text.distinguished_name', 2),
	('DirectoryObjects', 'contactName', 'ADSMContactGeneralDetails', 'FULL_NAME', 'admp.common.text.name', 3),
	('DirectoryObjects', 'contactDN', 'ADSMContactGeneralDetails', 'DISTINGUISHED_NAME', 'admp.common.text.distinguished_name', 4),
	('DirectoryObjects', 'groupName', 'ADSMGroupGeneralDetails', 'GROUP_NAME', 'admp.common.text.name', 5),
	('DirectoryObjects', 'groupDN', 'ADSMGroupGeneralDetails', 'DISTINGUISHED_NAME', 'admp.common.text.distinguished_name', 6)
	ON CONFLICT DO NOTHING;
