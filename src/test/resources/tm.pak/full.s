W0,150,false
W0,1,false
>
