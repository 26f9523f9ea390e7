k0,0,-10,true
>
