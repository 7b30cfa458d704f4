{"ver":1,"disable":0,"ads":[
 {"type":"banner","img":"img/banner.png","img_close":"","url":"https://example.com/ads/banner","pack":"com.example.banner"},
 {"type":"inter","img":"img/inter.png","img_close":"img/inter_close.png","url":"https://example.com/ads/inter","pack":"com.example.inter"}
]}
