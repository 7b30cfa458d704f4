{"geoplugin_request":"127.0.0.1","geoplugin_status":200,"geoplugin_delay":"1ms","geoplugin_city":"Moscow","geoplugin_inEU":0,"geoplugin_countryCode":"RU"}
