package pl.aldemex.desktop
