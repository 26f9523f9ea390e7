k0,0,-80,false
>
