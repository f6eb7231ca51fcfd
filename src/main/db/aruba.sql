-- Content of the bundled POI database for the guide "aruba" (tables: dao/sqlite/SqliteTripDatabase).
-- Links between rows go through ZIDMTRIP. Nothing here marks a guide owned or premium.
INSERT INTO ZLANGUAGE (ZIDMTRIP, ZUSERLANGUAGE, ZPOSITION, ZCODE, ZNAME) VALUES
 (1, 1, 1, 'en', 'English'), (2, 0, 2, 'fr', 'Français'), (3, 0, 3, 'es', 'Español');
INSERT INTO ZLANGUAGECONFITEM (ZIDMTRIP, ZDEFAULTLANGUAGE, ZLANGUAGECONF, ZLANGUAGE) VALUES
 (1, 1, 1, 1), (2, 0, 1, 2), (3, 0, 1, 3);
INSERT INTO ZREGIONTYPE (ZIDMTRIP, ZIMPORTANCE, ZNAME, ZSKU) VALUES
 (1, 1, 'Country', 'country'), (2, 2, 'City', 'city'), (3, 3, 'City area', 'city_area');
INSERT INTO ZCURRENCY (ZIDMTRIP, ZISACTIVE, ZRATE, ZLONGNAME, ZNAME, ZSYMBOL) VALUES
 (1, 1, 1.79, 'Aruban florin', 'AWG', 'Afl'), (2, 1, 1.0, 'US dollar', 'USD', '$');
INSERT INTO ZGUIDE (ZIDMTRIP, ZARTICLECATEGORYCONF, ZHASCITYAREAFILTER, ZHASCITYFILTER, ZHASGENIUS, ZISMAIN,
 ZLANGUAGECONF, ZPERIODTYPECONF, ZPRICECATEGORYCONF, ZSCREENITEMCONF, ZSORTKEYCONF, ZSOURCECONF, ZSUBJECTCONF,
 ZTAGCONF, ZAR_MAX_DISTANCE, ZUPDATETIMESTAMP, ZGUIDETYPE, ZNAME, ZSKU, ZISSELECTED) VALUES
 (1, 1, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 5000, 1765843200, 'app', 'Aruba', 'aruba', 1);
INSERT INTO ZCITY (ZIDMTRIP, ZISMAIN, ZPOSITION, ZCURRENCY, ZGUIDE, ZPARENTREGION, ZREGIONTYPE, ZUPDATETIMESTAMP, ZNAME, ZSKU) VALUES
 (10, 1, 1, 1, 1, 0, 2, 1765843200, 'Oranjestad', 'oranjestad'),
 (11, 0, 2, 1, 1, 0, 2, 1765843200, 'Palm Beach', 'palm_beach'),
 (12, 0, 3, 1, 1, 0, 2, 1765843200, 'San Nicolas', 'san_nicolas');
INSERT INTO ZSUBJECT (ZIDMTRIP, ZSORTKEYCONF, ZANCILLARY, ZCOLOR, ZNAME, ZSYMBOL, ZTYPE, ZISACTIVE, ZISSELECTEDBYUSER) VALUES
 (100, 1, 0, '#E4572E', 'Restaurants', 'a', 'restaurant', 1, 0),
 (101, 1, 0, '#17BEBB', 'Beaches', 'b', 'beach', 1, 0),
 (102, 1, 0, '#76B041', 'Museums', 'c', 'museum', 1, 0),
 (103, 1, 0, '#FFC914', 'Shopping', 'd', 'shopping', 1, 0);
INSERT INTO ZSUBJECTCONFITEM (ZIDMTRIP, ZIS_IN_GENIUS_FAV, ZPOSITION, ZSHOW_ON_MAP, ZSHOW_PICTURE, ZSHOW_RATING, ZSUBJECTCONF, ZSUBJECT) VALUES
 (1, 1, 1, 1, 1, 1, 1, 100), (2, 1, 2, 1, 1, 1, 1, 101), (3, 1, 3, 1, 1, 1, 1, 102), (4, 0, 4, 1, 1, 0, 1, 103);
INSERT INTO ZCATEGORY (ZIDMTRIP, ZSUBJECT, ZNAME, ZSYMBOL, ZISSELECTED) VALUES
 (200, 100, 'Seafood', 'a', 1), (201, 100, 'Caribbean', 'a', 1), (202, 101, 'Public beach', 'b', 1),
 (203, 102, 'History', 'c', 1), (204, 103, 'Market', 'd', 1);
INSERT INTO ZSUBJECTCONFCATEGORYITEM (ZIDMTRIP, ZIS_IN_GENIUS, ZMAX_NUM_GENIUS, ZPOSITION, ZSUBJECTCONF, ZCATEGORY, ZSUBJECTCONFITEM, ZDURATION, ZINTENSITY_WEIGHT) VALUES
 (1, 1, 2, 1, 1, 200, 1, 90, 1.0), (2, 1, 2, 2, 1, 201, 1, 90, 1.0), (3, 1, 2, 3, 1, 202, 2, 120, 1.0), (4, 1, 1, 4, 1, 203, 3, 60, 1.0);
INSERT INTO ZARTICLECATEGORY (Z_PK, ZISACTIVE, ZIDMTRIP, ZGUIDE, ZCOLOR, ZNAME, ZSYMBOL) VALUES
 (1, 1, 300, 1, '#3B8EA5', 'Practical info', 'u'), (2, 1, 22, 1, '', 'Help', ''), (3, 1, 41, 1, '', 'Ground transportation', '');
INSERT INTO ZARTICLECATEGORYCONFITEM (ZIDMTRIP, ZARTICLECATEGORYCONF, ZARTICLECATEGORY) VALUES (1, 1, 300), (2, 1, 22), (3, 1, 41);
INSERT INTO ZGUIDESCREENITEM (ZIDMTRIP, ZPOSITION, ZSCREENITEMCONF, ZANCILLARY, ZARTICLECATEGORY, ZCATEGORY, ZGUIDE, ZSUBJECT, ZSPECIFIC) VALUES
 (1, 1, 1, 0, 0, 0, 1, 100, ''), (2, 2, 1, 0, 0, 0, 1, 101, ''), (3, 3, 1, 0, 0, 0, 1, 102, ''),
 (4, 4, 1, 0, 0, 0, 1, 103, ''), (5, 5, 1, 0, 300, 0, 1, 0, '');
INSERT INTO ZPOI (Z_PK, ZIDMTRIP, ZFAVORITE, ZFEATURED, ZHIDDEN, ZISACTIVE, ZNUMBEROFVOTES, ZPOPULARITYRANK, ZPRICERANGE,
 ZCATEGORY, ZCITY, ZCITYAREA, ZSUBJECT, ZLATITUDE, ZLONGITUDE, ZRATING, ZADDRESS, ZEMAIL, ZHOMEPAGE, ZMUNICIPALITY,
 ZNAME, ZNAME_NFD, ZPHONE, ZSTREET, ZPICTURE, ZREVIEWABLE) VALUES
 (1, 1000, 0, 1, 0, 1, 120, 1, 3, 200, 10, 0, 100, 12.5186, -70.0358, 4.5, 'L.G. Smith Boulevard 82', 'info@pelican-pier.example', 'https://pelican-pier.example/', 'Oranjestad', 'Pelican Pier Grill', 'pelican pier grill', '+297 582 0000', 'L.G. Smith Boulevard', 'poi_1000.jpg', 1),
 (2, 1001, 0, 0, 0, 1, 45, 2, 2, 201, 11, 0, 100, 12.5760, -70.0450, 4.0, 'J.E. Irausquin Boulevard 348', '', 'https://sunset-kitchen.example/', 'Noord', 'Sunset Kitchen', 'sunset kitchen', '+297 586 0001', 'J.E. Irausquin Boulevard', 'poi_1001.jpg', 1),
 (3, 1002, 0, 1, 0, 1, 310, 1, 0, 202, 11, 0, 101, 12.5800, -70.0470, 5.0, 'Palm Beach', '', '', 'Noord', 'Palm Beach', 'palm beach', '', '', 'poi_1002.jpg', 1),
 (4, 1003, 0, 0, 0, 1, 150, 2, 0, 202, 12, 0, 101, 12.4200, -69.8800, 4.5, 'Baby Beach', '', '', 'San Nicolas', 'Baby Beach', 'baby beach', '', '', 'poi_1003.jpg', 1),
 (5, 1004, 0, 0, 0, 1, 80, 1, 1, 203, 10, 0, 102, 12.5200, -70.0340, 4.0, 'Zoutmanstraat 1', 'museum@history-house.example', 'https://history-house.example/', 'Oranjestad', 'History House Museum', 'history house museum', '+297 582 6099', 'Zoutmanstraat', 'poi_1004.jpg', 1),
 (6, 1005, 0, 0, 0, 1, 60, 1, 2, 204, 10, 0, 103, 12.5190, -70.0370, 3.5, 'Main Street 10', '', 'https://harbour-market.example/', 'Oranjestad', 'Harbour Market', 'harbour market', '+297 583 1000', 'Main Street', 'poi_1005.jpg', 0);
INSERT INTO ZTRANSLATION (ZIDMTRIP, ZMODELTYPE, ZMODELID, ZMODELIDSHARE, ZLANGUAGE, ZNAME, ZNAME_NFD) VALUES
 (1, 'poi', 1000, 0, 'fr', 'Grill du Quai des Pélicans', 'grill du quai des pelicans'),
 (2, 'poi', 1004, 0, 'fr', 'Musée de la Maison d''histoire', 'musee de la maison d''histoire'),
 (3, 'subject', 100, 0, 'fr', 'Restaurants', 'restaurants'),
 (4, 'subject', 101, 0, 'fr', 'Plages', 'plages'),
 (5, 'subject', 102, 0, 'fr', 'Musées', 'musees'),
 (6, 'subject', 103, 0, 'fr', 'Boutiques', 'boutiques'),
 (7, 'city', 10, 0, 'fr', 'Oranjestad', 'oranjestad'),
 (8, 'article_category', 300, 0, 'fr', 'Infos pratiques', 'infos pratiques'),
 (9, 'subject', 100, 0, 'es', 'Restaurantes', 'restaurantes');
INSERT INTO ZDESCRIPTION (Z_PK, ZIDMTRIP, ZIDSHARE, ZARTICLE, ZPOI, ZLANGUAGE, ZSUBJECT, ZTEXTHTML) VALUES
 (1, 5000, 0, 0, 1000, 'en', '', '<p>Fresh catch of the day grilled on the pier.</p>'),
 (2, 5001, 0, 0, 1000, 'fr', '', '<p>La pêche du jour grillée sur le quai.</p>'),
 (3, 5002, 0, 0, 1002, 'en', '', '<p>Calm turquoise water and white sand along the hotel strip.</p>'),
 (4, 5003, 0, 0, 1004, 'en', '', '<p>The island''s history in a restored 19th-century house.</p>'),
 (5, 5004, 0, 400, 0, 'en', 'Getting around', '<h2>Buses</h2><p>Buses leave the central station every 15 minutes.</p>'),
 (6, 5005, 0, 401, 0, 'en', 'Money', '<p>The florin and the US dollar are both accepted.</p>'),
 (7, 5006, 0, 402, 0, 'en', 'Using the guide', '<p>Tap a tile to browse places; save them to plan your trip.</p>'),
 (8, 5007, 0, 403, 0, 'en', 'From the airport', '<p>Taxis wait outside arrivals; the fare to Palm Beach is fixed.</p>');
INSERT INTO ZARTICLE (ZGUIDEARTICLEID, ZIDMTRIP, ZPOSITION, ZARTICLECATEGORY, ZCATEGORY, ZCITY, ZGUIDE, ZSUBJECT, ZSUPERARTICLE, ZTITLE) VALUES
 (1, 400, 1, 300, 0, 10, 1, 0, 0, 'Getting around'), (2, 401, 2, 300, 0, 10, 1, 0, 0, 'Money'),
 (3, 402, 1, 22, 0, 10, 1, 0, 0, 'Using the guide'), (4, 403, 1, 41, 0, 10, 1, 0, 0, 'From the airport');
INSERT INTO ZPICTURE (Z_PK, ZIDMTRIP, ZPOSITION, ZPOI, ZCAPTION, ZCOPYRIGHT, ZCOPYRIGHTOWNER, ZIMAGEFILENAME, ZLANGUAGE, ZGUIDE) VALUES
 (1, 7000, 1, 1000, 'The pier at sunset', 'CC BY', 'Guide team', 'poi_1000.jpg', 'en', 1),
 (2, 7001, 1, 1001, 'Terrace', 'CC BY', 'Guide team', 'poi_1001.jpg', 'en', 1),
 (3, 7002, 1, 1002, 'Palm Beach', 'CC BY', 'Guide team', 'poi_1002.jpg', 'en', 1),
 (4, 7003, 1, 1003, 'Baby Beach', 'CC BY', 'Guide team', 'poi_1003.jpg', 'en', 1),
 (5, 7004, 1, 1004, 'Museum front', 'CC BY', 'Guide team', 'poi_1004.jpg', 'en', 1),
 (6, 7005, 1, 1005, 'Market stalls', 'CC BY', 'Guide team', 'poi_1005.jpg', 'en', 1);
INSERT INTO ZOPERATIONHOURS (zidmtrip, ZPOI, ZMONDAY, ZTUESDAY, ZWEDNESDAY, ZTHURSDAY, ZFRIDAY, ZSATURDAY, ZSUNDAY,
 ZSTARTTIMEHOUR, ZSTARTTIMEMIN, ZENDTIMEHOUR, ZENDTIMEMIN, ZHIDDEN, ZRANGETYPE, ZTEXT) VALUES
 (8000, 1000, 1, 1, 1, 1, 1, 1, 1, 11, 0, 22, 30, 0, 0, ''),
 (8001, 1001, 0, 1, 1, 1, 1, 1, 1, 17, 0, 23, 0, 0, 0, ''),
 (8002, 1004, 1, 1, 1, 1, 1, 0, 0, 9, 0, 16, 0, 0, 0, ''),
 (8003, 1004, 0, 0, 0, 0, 0, 1, 0, 10, 0, 14, 0, 0, 0, ''),
 (8004, 1005, 1, 1, 1, 1, 1, 1, 0, 8, 30, 18, 0, 0, 0, '');
INSERT INTO ZPRICECATEGORY (ZIDMTRIP, ZNAME) VALUES (1, 'Adult'), (2, 'Child');
INSERT INTO ZPRICECATEGORYCONFITEM (ZIDMTRIP, ZPRICECATEGORYCONF, ZPRICECATEGORY) VALUES (1, 1, 1), (2, 1, 2);
INSERT INTO ZPOIPRICECATEGORY (ZIDMTRIP, ZPOI, ZPRICECATEGORY, ZPRICE, ZPRICESENTENCE) VALUES
 (9000, 1004, 1, 10.0, 'USD 10'), (9001, 1004, 2, 5.0, 'USD 5'), (9002, 1000, 1, 35.0, 'Main course from USD 35');
INSERT INTO ZTRIP (Z_PK, ZDURATION, ZISACTIVE, ZISMAIN, ZISTEMPLATE, ZGUIDE, ZIDLOCAL, ZNAME) VALUES
 (1, 5, 1, 1, 0, 1, 'trip-aruba-1', 'My Aruba trip');
INSERT INTO ZVOYAGE (ZIDMTRIP, ZDESCRIPTION, ZENDDATE, ZNAME, ZSTARTDATE, ZISMAIN, ZTRAVELTYPE, ZMAINTRIP) VALUES
 (1, 'A week between Oranjestad and Palm Beach', 1799193600, 'Aruba getaway', 1798675200, 0, 'leisure', 1);
INSERT INTO ZDESTINATIONS (Z_PK, ZIDMTRIP, ZVOYAGEID, ZGUIDEID, ZGUIDENAME, ZGUIDESKU, ZNAME, ZSTARTDATE, ZENDDATE, ZNBDAYS,
 ZISACTIVE, zismain, ZSHOWINDESTINATION, ZISACCOMMODATION, ZLATITUDE, ZLONGITUDE, ZDAY) VALUES
 (1, 1, 1, 1, 'Aruba', 'aruba', 'Oranjestad', 1798675200, 1799193600, 6, 1, 1, 1, 0, 12.5186, -70.0358, 1);
INSERT INTO ZBOUNDINGBOX (ZIDMTRIP, ZMODELTYPE, ZMODELID, ZCENTERLATITUDE, ZCENTERLONGITUDE, ZMAXLATITUDE, ZMAXLONGITUDE, ZMAXZOOM, ZMINLATITUDE, ZMINLONGITUDE, ZMINZOOM) VALUES
 (1, 'guide', 1, 12.52, -69.965, 12.63, -69.86, 18, 12.41, -70.07, 11);
