Y0,2,false,3
W0,1,false
I100,false
N-1,,1,7,1
>
