:chuansong1=1
3/s1.s
