{"init_enable":true,"banner_type":1,"inter_type":3,"rewarded_type":2,"board":"robolectric","sdk":"35"}
